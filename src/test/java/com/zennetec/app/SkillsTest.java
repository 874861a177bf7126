/*
 * Checks the skill routes of ApiRouter on a Skills store that has separate builtin, user and
 * workspace folders and keeps its enabled flags in the shared config file. Each router() call
 * builds a new router from the same temporary folder, so a second call shows what survives a
 * reload. Tests cover saving and listing, line-window reads, enable and disable, import from the
 * workspace, path confinement, and which deletions and names are refused.
 */
package com.zennetec.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SkillsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ApiRouter router() throws Exception {
        File root = tmp.getRoot(); ConfigStore config = new ConfigStore(new File(root, "config.json"));
        ApiRouter router = new ApiRouter(null, config, null, new AiAgent(null, null, null));
        // Every router made in one test shares these folders and config.json, which is what lets
        // state carry over between them.
        router.setSkills(new Skills(new File(root, "builtin"), new File(root, "user"), new File(root, "ws"), config));
        return router;
    }
    private static void write(File file, String text) throws Exception { file.getParentFile().mkdirs(); Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)); }
    private static JSONObject call(ApiRouter r, String method, String path, JSONObject body, int status) throws Exception {
        // Passes the response text as the assertion message, so a wrong status shows the server's
        // error detail.
        ApiRouter.Response res = r.handle(method, path, body); assertEquals(res.text(), status, res.status); return new JSONObject(res.text());
    }
    private static JSONObject skill(ApiRouter r, String name) throws Exception {
        JSONArray a = call(r, "GET", "/api/skills", null, 200).getJSONArray("skills");
        // Returns null when no listed skill has the name, which is how the delete tests check that
        // a skill is gone.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("name").equals(name)) return a.getJSONObject(i);
        return null;
    }

    @Test public void saveListsAndReadsByLineWindow() throws Exception {
        ApiRouter r = router();
        call(r, "POST", "/api/skills", new JSONObject().put("name", "tap-fast").put("content", "---\nname: tap-fast\ndescription: 快速点击\n---\nstep one\nstep two\n"), 200);
        JSONObject s = skill(r, "tap-fast");
        // The description is taken from the front matter, and a skill saved through the route is
        // listed with source "user".
        assertEquals("快速点击", s.getString("description")); assertEquals("user", s.getString("source"));
        assertTrue(s.getBoolean("enabled")); assertEquals("SKILL.md", s.getJSONArray("files").getString(0));
        JSONObject read = call(r, "GET", "/api/skills/tap-fast?start_line=5&max_lines=1", null, 200);
        assertEquals("step one\n", read.getString("content")); assertEquals(6, read.getInt("total_lines")); assertTrue(read.getBoolean("truncated"));
    }

    @Test public void enabledStateSurvivesReloadAndSteersTheAgent() throws Exception {
        ApiRouter r = router();
        call(r, "POST", "/api/skills", new JSONObject().put("name", "a").put("content", "# 打开设置\n"), 200);
        // With no front matter, the summary entry pairs the name with the text of the first "# "
        // heading.
        assertTrue(r.skills.enabledSummary().contains("a: 打开设置"));
        call(r, "POST", "/api/skills/a/enabled", new JSONObject().put("enabled", false), 200);
        // The flag set on the old router must be read back here from the shared files.
        ApiRouter again = router();
        assertFalse(skill(again, "a").getBoolean("enabled"));
        // A disabled skill is dropped from the summary, which leaves it empty.
        assertEquals("", again.skills.enabledSummary());
        // The agent's read_skill tool is refused for a disabled skill.
        try { again.skills.execute("read_skill", new JSONObject().put("name", "a")); fail(); } catch (Exception expected) {}
        call(again, "POST", "/api/skills/a/enabled", new JSONObject().put("enabled", true), 200);
        assertEquals("# 打开设置\n", again.skills.execute("read_skill", new JSONObject().put("name", "a")).getString("content"));
        // Enabling a name that does not exist gives 400.
        call(again, "POST", "/api/skills/nope/enabled", new JSONObject().put("enabled", true), 400);
    }

    @Test public void importCopiesAWorkspaceFolderOnly() throws Exception {
        ApiRouter r = router(); File ws = new File(tmp.getRoot(), "ws");
        // The folder is named "pack" but its front matter says "packed"; the import must report
        // the front-matter name.
        write(new File(ws, "pack/SKILL.md"), "---\nname: packed\ndescription: d\n---\n");
        write(new File(ws, "pack/ref/notes.txt"), "x\ny\n");
        write(new File(tmp.getRoot(), "outside/SKILL.md"), "# o\n");
        // Paths for import are relative to the workspace folder.
        assertEquals("packed", call(r, "POST", "/api/skills/import", new JSONObject().put("path", "pack"), 200).getString("name"));
        // The path parameter reads other files inside the skill; start_line=2 of "x\ny\n" gives
        // "y\n".
        assertEquals("y\n", call(r, "GET", "/api/skills/packed?path=ref%2Fnotes.txt&start_line=2", null, 200).getString("content"));
        // A path that climbs out of the skill's folder is refused even though the file exists.
        call(r, "GET", "/api/skills/packed?path=..%2F..%2Foutside%2FSKILL.md", null, 400);
        call(r, "POST", "/api/skills/import", new JSONObject().put("path", "../outside"), 400);
        // "pack/ref" is inside the workspace but has no SKILL.md, so it cannot be imported.
        call(r, "POST", "/api/skills/import", new JSONObject().put("path", "pack/ref"), 400);
    }

    @Test public void deleteTakesUserSkillsOnlyAndBadOrMissingNamesAreRefused() throws Exception {
        ApiRouter r = router();
        // The builtin skill is written to disk after the router was built, and it still appears in
        // the listing below.
        write(new File(tmp.getRoot(), "builtin/core/SKILL.md"), "# 内置\n");
        call(r, "POST", "/api/skills", new JSONObject().put("name", "mine").put("content", "# m\n"), 200);
        assertEquals("builtin", skill(r, "core").getString("source"));
        assertTrue(call(r, "DELETE", "/api/skills/core", null, 400).getString("detail").contains("内置"));
        call(r, "DELETE", "/api/skills/mine", null, 200);
        assertNull(skill(r, "mine")); assertNotNull(skill(r, "core"));
        // A name containing a space is refused on save and on read.
        call(r, "POST", "/api/skills", new JSONObject().put("name", "a b").put("content", "x"), 400);
        call(r, "GET", "/api/skills/a%20b", null, 400);
        // "import" after /api/skills/ with GET is taken as a skill name, and no such skill exists.
        assertTrue(call(r, "GET", "/api/skills/import", null, 400).getString("detail").contains("不存在"));
        // The skill was already deleted above, so a second delete gives 400.
        call(r, "DELETE", "/api/skills/mine", null, 400);
    }
}

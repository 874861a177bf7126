/*
 * Drives helper projects through build, run, test and stop by way of the router's /api/helpers
 * routes and a HelperRuntime backed by a SuShell. Assets are read straight from src/main/assets,
 * so project templates come from the source tree, and the tests must run from the module root.
 * Runtime actions return at once. await polls the status route until the wanted state appears, and
 * fails early once the runtime is no longer busy in some other state. The test report is checked
 * from the runtime's tool entry point, the report route and the exported zip.
 */
package com.zennetec.app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelperRuntimeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set in setUp for each test; runtime is kept so its tool interface can be called directly as
     * well as through the routes.
     */
    ApiRouter router; HelperRuntime runtime;

    /**
     * Asset reads resolved relative to the working directory, standing in for the app's packaged
     * assets.
     */
    static final Assets ASSETS = new Assets() {
        public boolean exists(String path) { return new File("src/main/assets", path).isFile(); }
        public byte[] read(String path) throws IOException { return Files.readAllBytes(new File("src/main/assets", path).toPath()); }
    };

    @Before public void setUp() throws Exception {
        router = new ApiRouter(ASSETS, new ConfigStore(tmp.newFile("config.json")), null, new AiAgent(null, null, null));
        HelperProjects projects = new HelperProjects(tmp.newFolder("helpers"), ASSETS);
        router.setHelpers(projects);
        // The runtime is built over the same HelperProjects instance the router uses, so both see
        // the same project folders.
        router.setHelperRuntime(runtime = new HelperRuntime(projects, new SuShell()));
    }

    ApiRouter.Response raw(String method, String path, JSONObject body) throws Exception { return router.handle(method, path, body); }

    JSONObject call(String method, String path, JSONObject body) throws Exception {
        ApiRouter.Response response = raw(method, path, body);
        assertEquals(response.text(), 200, response.status);
        return new JSONObject(response.text());
    }

    String create() throws Exception {
        // Returns the id of a new project targeting package com.example.game.
        return call("POST", "/api/helpers", new JSONObject().put("name", "测试").put("package_name", "com.example.game")).getString("id");
    }

    JSONObject action(String id, String action) throws Exception {
        // Every action is sent with driver stub and touch false; the template run later looks for
        // "driver=stub touch=0" in its log.
        return call("POST", "/api/helpers/" + id + "/runtime", new JSONObject().put("action", action).put("driver", "stub").put("touch", false));
    }

    JSONObject await(String id, String state) throws Exception {
        // Up to 600 polls at 100 ms intervals, about 60 seconds.
        for (int i = 0; i < 600; i++) {
            JSONObject status = call("GET", "/api/helpers/" + id + "/runtime", null);
            if (status.getString("state").equals(state)) return status;
            // If the state differs and the runtime is not busy, it has settled somewhere else, so
            // the test fails at once with the full status.
            if (!status.getBoolean("busy")) fail(status.toString());
            Thread.sleep(100);
        }
        throw new AssertionError("timeout waiting for " + state);
    }

    @Test public void buildsRunsAndStops() throws Exception {
        String id = create();
        JSONObject status = call("GET", "/api/helpers/" + id + "/runtime", null);
        assertTrue(status.getBoolean("available"));
        assertEquals("idle", status.getString("state"));
        // The build action answers in the building state; completion is observed by polling.
        assertEquals("building", action(id, "build").getString("state"));
        assertTrue(await(id, "built").getBoolean("built"));
        action(id, "run");
        // The new project's header still has kVerified = false, so the run ends as unverified with
        // exit code 78 and a detail quoting that line.
        status = await(id, "unverified");
        assertEquals(78, status.getInt("exit_code"));
        assertTrue(status.getString("detail").contains("kVerified = false"));

        // The template project, unlike a new one, reaches and stays in the running state.
        String template = call("POST", "/api/helper-template/open", null).getString("id");
        action(template, "run");
        try {
            // Reaching running does not mean the log line is there yet, so the test polls again
            // until touch=0 shows up, at most 100 times.
            for (int i = 0; i < 100 && !(status = await(template, "running")).getString("log").contains("touch=0"); i++) Thread.sleep(100);
            assertTrue(status.getString("log"), status.getString("log").contains("driver=stub touch=0"));
            // A build request while the template runs is refused with 400.
            assertEquals(400, raw("POST", "/api/helpers/" + template + "/runtime", new JSONObject().put("action", "build")).status);
        } finally {
            // Stop is sent in finally so the template process does not outlive a failed assertion;
            // its answer is then checked for stopped, not busy and no pid.
            status = call("POST", "/api/helpers/" + template + "/runtime", new JSONObject().put("action", "stop"));
        }
        assertEquals("stopped", status.getString("state"));
        assertFalse(status.getBoolean("busy"));
        assertFalse(status.has("pid"));
    }

    @Test public void testReportTurnsStaleAndIsExported() throws Exception {
        String id = create();
        List<JSONObject> events = new ArrayList<>();
        // The tool runs the tests and returns the report, passing progress events to the sink: the
        // first has type helper_test_progress and the last carries the final state.
        JSONObject report = runtime.execute("test_helper_project", new JSONObject().put("project_id", id), events::add);
        assertEquals("passed", report.getString("state"));
        assertEquals("helper_test_progress", events.get(0).getString("type"));
        assertEquals("passed", events.get(events.size() - 1).getString("state"));
        report = call("GET", "/api/helpers/" + id + "/test-report", null);
        assertTrue(report.getBoolean("passed"));
        assertTrue(report.getBoolean("current"));

        byte[] zip = raw("GET", "/api/helpers/" + id + "/export", null).data;
        String exported = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Scans the exported zip for the report entry and keeps its state.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                if (entry.getName().equals("autogg-test-report.json")) exported = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("state");
        }
        assertEquals("passed", exported);

        // Saving a source file after the run makes the stored report stale; this new test returns
        // 3.
        call("POST", "/api/helpers/" + id + "/source/save", new JSONObject().put("path", "tests/fail_test.cpp").put("content", "int main() { return 3; }\n"));
        report = call("GET", "/api/helpers/" + id + "/test-report", null);
        assertEquals("stale", report.getString("state"));
        assertFalse(report.getBoolean("passed"));
        // Rerunning via the runtime action ends in failed, and the first result holds the new
        // test's exit code 3.
        action(id, "test");
        report = await(id, "failed");
        report = call("GET", "/api/helpers/" + id + "/test-report", null);
        assertEquals("failed", report.getString("state"));
        assertEquals(3, report.getJSONArray("results").getJSONObject(0).getInt("exit_code"));
    }

    @Test public void refusesEditsWhileBuilding() throws Exception {
        String id = create();
        action(id, "build");
        // While a build is in progress, saving a source and deleting the project both answer 400,
        // the save with the building message.
        ApiRouter.Response saved = raw("POST", "/api/helpers/" + id + "/source/save", new JSONObject().put("path", "jni/src/main.cpp").put("content", ""));
        assertEquals(400, saved.status);
        assertTrue(saved.text().contains("正在编译"));
        assertEquals(400, raw("DELETE", "/api/helpers/" + id, null).status);
        await(id, "built");
        // Once the build has finished, the delete succeeds.
        call("DELETE", "/api/helpers/" + id, null);
    }
}

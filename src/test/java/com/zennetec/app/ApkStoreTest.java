/*
 * Uses aapt to build a small package into AUTOGG_DEVICE_DIR/packages: a base APK with a text asset
 * and a binary asset, plus one split. The tests then drive the /api/apk routes through an
 * ApiRouter backed by an ApkStore in a temporary folder. They cover extraction, session listing,
 * manifest and entry reading, export into a workspace, deletion, refused requests, and whether a
 * session survives when a new store is opened on the same folder.
 */
package com.zennetec.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkStoreTest {
    static final String PKG = "com.autogg.apktest";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Installs base.apk (manifest, a text and a binary asset) and one split where pm looks. */
    @BeforeClass public static void install() throws Exception {
        // Requires the AUTOGG_DEVICE_DIR environment variable; the package is built where the
        // package listing is looked up.
        File pkg = new File(System.getenv("AUTOGG_DEVICE_DIR"), "packages/" + PKG), work = Files.createTempDirectory("apk").toFile();
        pkg.mkdirs(); new File(work, "a").mkdirs();
        Files.write(new File(work, "a/note.txt").toPath(), "hello\nworld\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(work, "a/blob.bin").toPath(), new byte[]{0, 1, 2, (byte) 0xff});
        // The base manifest sets versionName 1.2 and the INTERNET permission, and -A packs the
        // folder "a" as assets.
        aapt(work, "base", "android:versionName=\"1.2\"><uses-permission android:name=\"android.permission.INTERNET\"/><application/>", "-A", "a", "-F", new File(pkg, "base.apk").getPath());
        // The split carries no assets; its manifest names it config.xx.
        aapt(work, "split", "split=\"config.xx\"><application/>", "-F", new File(pkg, "split_config.xx.apk").getPath());
    }

    /**
     * manifest is the text after the package attribute and must close the opening tag itself. rest
     * carries the asset and output options.
     */
    static void aapt(File work, String dir, String manifest, String... rest) throws Exception {
        File m = new File(work, dir + "/AndroidManifest.xml"); m.getParentFile().mkdirs();
        Files.write(m.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PKG + "\" " + manifest + "</manifest>").getBytes(StandardCharsets.UTF_8));
        // Links against framework-res.apk at a fixed system path, which has to exist for aapt to
        // succeed.
        String[] cmd = {"aapt", "package", "-f", "-M", m.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk"};
        String[] all = new String[cmd.length + rest.length]; System.arraycopy(cmd, 0, all, 0, cmd.length); System.arraycopy(rest, 0, all, cmd.length, rest.length);
        assertEquals(0, new ProcessBuilder(all).directory(work).inheritIO().start().waitFor());
    }

    /**
     * Each call makes a new router and store. Passing the same dir twice is how the persistence
     * test reopens old sessions. Exports go to "ws" under the temporary root.
     */
    ApiRouter router(File dir) throws Exception {
        ApiRouter r = new ApiRouter(null, new ConfigStore(new File(tmp.getRoot(), "config.json")), null, new AiAgent(null, null, null));
        r.setApkStore(new ApkStore(new SuShell(), dir, new File(tmp.getRoot(), "ws"))); return r;
    }

    /**
     * Does not assert the status. It is added into the parsed body instead, so error responses can
     * be checked by both "status" and "detail".
     */
    static JSONObject call(ApiRouter r, String method, String path, String body) throws Exception {
        ApiRouter.Response res = r.handle(method, path, new JSONObject(body));
        return new JSONObject(new String(res.data, StandardCharsets.UTF_8)).put("status", res.status);
    }

    @Test public void everyRouteWorksOnAnExtractedPackage() throws Exception {
        ApiRouter r = router(tmp.newFolder("apk"));
        JSONObject s = call(r, "POST", "/api/apk/extract", "{\"package\":\"" + PKG + "\"}");
        assertEquals(200, s.getInt("status")); String id = s.getString("id"), at = "/api/apk/" + id + "/";
        // Split index 0 is base.apk and index 1 is the config.xx split.
        assertEquals("split_config.xx.apk", s.getJSONArray("splits").getJSONObject(1).getString("name"));
        assertTrue(s.getJSONArray("splits").getJSONObject(0).getLong("size") > 0);
        assertEquals(id, call(r, "GET", "/api/apk", "{}").getJSONArray("sessions").getJSONObject(0).getString("id"));

        JSONObject m = call(r, "POST", at + "manifest", "{}");
        assertEquals(PKG, m.getString("package")); assertEquals("1.2", m.getString("version_name"));
        assertTrue(m.getString("manifest").contains("android.permission.INTERNET"));
        assertEquals("config.xx", call(r, "POST", at + "manifest", "{\"split\":1}").getString("split_name"));

        // Two asset entries match "assets/". Offset 1 with limit 1 returns only the second, while
        // total still counts both.
        JSONObject e = call(r, "POST", at + "entries", "{\"contains\":\"assets/\",\"offset\":1,\"limit\":1}");
        assertEquals(2, e.getInt("total")); assertEquals(1, e.getJSONArray("entries").length());

        JSONObject xml = call(r, "POST", at + "read", "{\"entry\":\"AndroidManifest.xml\"}");
        assertTrue(xml.getString("content").contains("<manifest"));
        JSONObject line = call(r, "POST", at + "read", "{\"entry\":\"assets/note.txt\",\"start_line\":2,\"max_lines\":1}");
        assertEquals("world\n", line.getString("content")); assertEquals(2, line.getInt("total_lines"));

        String path = call(r, "POST", at + "export", "{\"entry\":\"assets/note.txt\"}").getString("path");
        // The returned path is relative to the store's workspace folder.
        assertEquals("hello\nworld\n", Files.readString(new File(tmp.getRoot(), "ws/" + path).toPath()));

        assertEquals(200, call(r, "DELETE", "/api/apk/" + id, "{}").getInt("status"));
        assertEquals(0, call(r, "GET", "/api/apk", "{}").getJSONArray("sessions").length());
        // After deletion, the old session's routes report that it does not exist.
        assertTrue(call(r, "POST", at + "manifest", "{}").getString("detail").contains("不存在"));
    }

    @Test public void badRequestsAreRefused() throws Exception {
        ApiRouter r = router(tmp.newFolder("apk"));
        // An unknown package is refused with status 400.
        JSONObject missing = call(r, "POST", "/api/apk/extract", "{\"package\":\"com.autogg.absent\"}");
        assertEquals(400, missing.getInt("status")); assertTrue(missing.getString("detail").contains("未找到已安装的应用"));
        // A name containing ";" is refused as invalid.
        assertTrue(call(r, "POST", "/api/apk/extract", "{\"package\":\"x;id\"}").getString("detail").contains("包名无效"));
        String at = "/api/apk/" + call(r, "POST", "/api/apk/extract", "{\"package\":\"" + PKG + "\"}").getString("id") + "/";
        assertTrue(call(r, "POST", at + "read", "{\"entry\":\"nope.txt\"}").getString("detail").contains("没有该条目"));
        assertTrue(call(r, "POST", at + "read", "{\"entry\":\"assets/blob.bin\"}").getString("detail").contains("二进制"));
        assertTrue(call(r, "POST", at + "export", "{\"entry\":\"../../x\"}").getString("detail").contains("越界"));
        // Only indexes 0 and 1 exist, so index 2 is out of range.
        assertTrue(call(r, "POST", at + "manifest", "{\"split\":2}").getString("detail").contains("超出范围"));
        // ".." is refused as a session id before any lookup.
        assertTrue(call(r, "DELETE", "/api/apk/..", "{}").getString("detail").contains("编号无效"));
    }

    @Test public void onlyPersistedSessionsOutliveTheStore() throws Exception {
        File dir = tmp.newFolder("apk"); ApiRouter r = router(dir);
        // Only this session asks to persist; the second extract does not.
        String kept = call(r, "POST", "/api/apk/extract", "{\"package\":\"" + PKG + "\",\"persist\":true}").getString("id");
        call(r, "POST", "/api/apk/extract", "{\"package\":\"" + PKG + "\"}");
        assertEquals(2, call(r, "GET", "/api/apk", "{}").getJSONArray("sessions").length());
        // A new store opened on the same folder lists only the persisted session.
        JSONObject after = call(router(dir), "GET", "/api/apk", "{}");
        assertEquals(1, after.getJSONArray("sessions").length());
        assertEquals(kept, after.getJSONArray("sessions").getJSONObject(0).getString("id"));
    }
}

/*
 * Tests the Updater's check, download and install flow through ApiRouter's /api/update routes
 * against a ReleaseServer stub serving a releases folder. The autogg.gitee.api system property
 * points the Updater at that server. The app runs as version 0.2.52 (code 52), so the version of
 * the APK placed in the folder decides the result. Work runs in the background, so tests start an
 * action and then poll the status until the expected state appears.
 */
package com.zennetec.app;

import static org.junit.Assert.*;

import com.zennetec.stubs.ReleaseServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ApiRouter router; ReleaseServer server; File releases;

    @Before public void setUp() throws Exception {
        releases = tmp.newFolder("releases");
        server = new ReleaseServer(releases, 0);
        server.start();
        // Set before the Updater is built; cancelEndsAHangingCheck changes this property again
        // later.
        System.setProperty("autogg.gitee.api", server.api());
        router = new ApiRouter(HelperRuntimeTest.ASSETS, new ConfigStore(tmp.newFile("config.json")), null, new AiAgent(null, null, null));
        router.setUpdater(new Updater("0.2.52", 52, tmp.newFolder("files"), new SuShell()));
    }

    @After public void tearDown() { server.stop(); }

    /**
     * The action route only starts the work and must answer 200. The state it reaches is read
     * later through await.
     */
    JSONObject post(String action) throws Exception {
        ApiRouter.Response response = router.handle("POST", "/api/update/" + action, new JSONObject());
        assertEquals(200, response.status);
        return new JSONObject(response.text());
    }

    /**
     * Polls every 100 ms for up to 300 tries, about 30 seconds, and fails showing the last status
     * if the state never appears.
     */
    JSONObject await(String state) throws Exception {
        JSONObject status = null;
        for (int i = 0; i < 300; i++) {
            status = new JSONObject(router.handle("GET", "/api/update/status", null).text());
            if (status.getString("state").equals(state)) return status;
            Thread.sleep(100);
        }
        throw new AssertionError(status.toString());
    }

    /** A real APK of the app at the given version, made with aapt. */
    File apk(String version) throws Exception {
        // Building the APK needs aapt on the PATH and the framework resources at the given path.
        File manifest = new File(tmp.newFolder(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.zennetec.app\" android:versionName=\"" + version + "\"/>");
        // The file name carries the version, and the server stub lists APKs from this folder.
        File apk = new File(releases, "AutoGG-v" + version + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    @Test public void checksDownloadsAndInstalls() throws Exception {
        assertEquals("idle", new JSONObject(router.handle("GET", "/api/update/status", null).text()).getString("state"));
        File apk = apk("0.3.0");
        post("check");
        JSONObject status = await("available");
        assertEquals("0.3.0", status.getString("latest_version"));
        // A SHA-256 digest in hex is 32 bytes, which makes 64 characters.
        assertEquals(64, status.getString("sha256").length());
        post("download");
        status = await("ready");
        assertEquals(100, status.getInt("progress"));
        // The whole file was fetched: progress reaches 100 and the byte count equals the APK's
        // size.
        assertEquals(apk.length(), status.getLong("downloaded"));
        new File("/data/local/tmp").mkdirs();
        post("install");
        await("installed");
        String device = System.getenv().getOrDefault("AUTOGG_DEVICE_DIR", "/tmp/autogg-device");
        // After install, the bytes stored for the package in the device directory must be
        // identical to the released APK.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(device, "packages/com.zennetec.app/base.apk").toPath()));
    }

    @Test public void refusesWrongSumAndReportsUpToDateAndServerDown() throws Exception {
        // An APK with the app's own version leads to "uptodate" and offers nothing.
        apk("0.2.52");
        post("check");
        await("uptodate");
        File apk = apk("0.3.0");
        post("check");
        await("available");
        byte[] data = Files.readAllBytes(apk.toPath());
        // Flips one bit after the check has reported its sum, so the downloaded bytes no longer
        // match it.
        data[data.length / 2] ^= 1;
        Files.write(apk.toPath(), data);
        post("download");
        assertTrue(await("error").getString("error").contains("SHA-256"));
        // With the server gone, the next check has to end in "error".
        server.stop();
        post("check");
        assertTrue(await("error").getString("error").contains("检查更新失败"));
    }

    @Test public void cancelEndsAHangingCheck() throws Exception {
        // The socket takes connections but never replies, so the check stays in "checking" until
        // it is cancelled. The socket closes when the block ends.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("autogg.gitee.api", "http://127.0.0.1:" + silent.getLocalPort() + "/releases/latest");
            assertEquals("checking", post("check").getString("state"));
            assertEquals("idle", post("cancel").getString("state"));
        }
    }
}

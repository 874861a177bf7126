/*
 * Starts the real MainActivity under Robolectric with the Launcher stub's shadows and drives it as
 * its web page does. Requests enter through AndroidApiBridge.callAsync and chatStreamAsync, and
 * answers come back as JavaScript calls such as window.__apiDone(...) collected in
 * Launcher.SCRIPTS. until pumps the phone and parses the arguments of matching scripts, and call
 * and ok build on it, so every route assertion sees exactly what the page would receive. Other
 * checks go through the WebViewClient the activity registers (Launcher.fetch and download), the
 * MCP foreground service, the chat overlay and toasts. Real child processes and a local chat
 * server stand in for a game and an AI endpoint.
 */
package com.zennetec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.webkit.WebResourceResponse;

import com.zennetec.stubs.ChatServer;
import com.zennetec.stubs.Launcher;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The started app, driven as its page drives it: through the bridge and the WebViewClient MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.Page.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Stub phone used to pump pending work, look up running services and press labelled actions.
     */
    private final Launcher phone = new Launcher();
    private ActivityController<MainActivity> app;
    private AndroidApiBridge bridge;
    /**
     * Set when a test has already paused and stopped the activity, so close does not do it again.
     */
    private boolean hidden;
    /**
     * Numbers request ids r1, r2, …, so each answer can be matched to its request.
     */
    private int seq;

    /**
     * Scripts left from a previous test are cleared so they cannot be matched.
     */
    @Before public void open() { Launcher.SCRIPTS.clear(); app = Launcher.start(); bridge = Launcher.bridge(app.get()); }

    @After public void close() throws Exception {
        if (!hidden) app.pause().stop();
        // Pumping after destroy lets pending shutdown work run; the MCP test also calls close and
        // open mid-test to relaunch the app.
        app.destroy(); phone.pump(); hidden = false;
    }

    /** Pumps the phone until a script with this prefix satisfies end; returns the arguments of each such script. */
    private List<JSONArray> until(String prefix, Predicate<JSONArray> end) throws Exception {
        List<JSONArray> seen = new ArrayList<>();
        // Pumps every 10 ms for up to 90 seconds before giving up.
        for (long deadline = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            phone.pump();
            // Each script is removed from the queue as it is read; scripts with another prefix are
            // dropped.
            for (String js; (js = Launcher.SCRIPTS.poll()) != null; ) {
                if (!js.startsWith(prefix)) continue;
                // Wraps the text between the first '(' and the last ')' in brackets:
                // window.__apiDone("r1",200,"{…}") becomes the JSON array ["r1",200,"{…}"].
                seen.add(new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]"));
                if (end.test(seen.get(seen.size() - 1))) return seen;
            }
        }
        throw new AssertionError("页面没有收到 " + prefix);
    }

    /** [id, status, body] as window.__apiDone receives them. */
    private JSONArray call(String method, String path, Object body) throws Exception {
        String id = "r" + ++seq;
        bridge.callAsync(id, method, path, body == null ? "" : body.toString());
        // The prefix includes the quoted id, so only this request's answer matches, and the first
        // match ends the wait.
        return until("window.__apiDone(" + JSONObject.quote(id), a -> true).get(0);
    }

    private JSONObject ok(String method, String path, Object body) throws Exception {
        JSONArray done = call(method, path, body);
        // Index 1 is the HTTP status and index 2 the body text.
        assertEquals(done.getString(2), 200, done.getInt(1));
        return new JSONObject(done.getString(2));
    }

    private List<JSONObject> chat(String id, String text) throws Exception {
        bridge.chatStreamAsync(id, new JSONArray().put(new JSONObject().put("role", "user").put("content", text)).toString());
        List<JSONObject> events = new ArrayList<>();
        // The second argument is the event JSON; add always returns true, so each event is
        // recorded and the wait ends on type done.
        until("window.__aiEvent(" + JSONObject.quote(id), a -> events.add(new JSONObject(a.getString(1)))
            && events.get(events.size() - 1).getString("type").equals("done"));
        return events;
    }

    private ChatServer chatServer() throws Exception {
        // Port 0 lets the chat server take a free port; the config then points the AI base_url at
        // it, and the caller closes it.
        ChatServer server = new ChatServer(0);
        ok("POST", "/api/config", new JSONObject().put("ai", new JSONObject().put("base_url", server.baseUrl()).put("api_key", "sk-test")));
        return server;
    }

    /** A process whose command line is the package name, as an app's process is on a phone. */
    private static Process game() throws IOException { return new ProcessBuilder("bash", "-c", "exec -a com.example.game cat").start(); }

    private static int mcpPing(String token) throws Exception {
        // Fixed loopback port of the MCP service; a refused connection throws IOException, which
        // tests use to prove nothing is listening.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8771/mcp").openConnection();
        http.setRequestMethod("POST"); http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("Accept", "application/json, text/event-stream");
        // A minimal JSON-RPC ping, sent with the bearer token and the Accept types that MCP
        // streamable HTTP expects.
        http.getOutputStream().write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}".getBytes(StandardCharsets.UTF_8));
        return http.getResponseCode();
    }

    @Test public void versionAndConfigComeFromThePackageAndTheFilesDir() throws Exception {
        JSONObject version = ok("GET", "/api/version", null);
        assertEquals("0.2.52", version.getString("version"));
        assertFalse(version.getBoolean("ai_configured"));
        JSONObject config = ok("POST", "/api/config", new JSONObject().put("ai", new JSONObject().put("api_key", "sk-abcd1234").put("model", "m1")));
        // The key comes back masked to its last four characters, while config.json in the files
        // dir keeps it whole.
        assertEquals("••••1234", config.getJSONObject("ai").getString("api_key"));
        assertEquals("m1", ok("GET", "/api/config", null).getJSONObject("ai").getString("model"));
        assertTrue(ok("GET", "/api/version", null).getBoolean("ai_configured"));
        String saved = new String(Files.readAllBytes(new File(app.get().getFilesDir(), "config.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("sk-abcd1234"));
    }

    @Test public void processesCarryLabelsAndIconsOfInstalledApps() throws Exception {
        // Installs a package with a label and a red icon in the shadow package manager, so the
        // process whose name matches it picks them up.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "测试游戏";
        ShadowPackageManager packages = shadowOf(app.get().getPackageManager());
        packages.installPackage(info);
        packages.setApplicationIcon(info.packageName, new ColorDrawable(Color.RED));
        Process game = game();
        try {
            JSONArray list = ok("GET", "/api/processes", null).getJSONArray("processes");
            JSONObject found = null;
            // Finds the spawned process by pid; the list also holds the host's other processes.
            for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getLong("pid") == game.pid()) found = list.getJSONObject(i);
            assertNotNull(list.toString(), found);
            assertEquals("com.example.game", found.getString("name"));
            assertEquals("测试游戏", found.getString("label"));
            assertEquals(200, call("GET", "/api/app-icon/com.example.game", null).getInt(1));
            // The body text holds the PNG signature, showing the icon is served as a PNG.
            assertTrue(call("GET", "/api/process-icon/" + game.pid(), null).getString(2).contains("PNG"));
            assertEquals(404, call("GET", "/api/app-icon/com.example.none", null).getInt(1));
        } finally { game.destroy(); }
    }

    @Test public void memoryRoutesRunOnTheActivitysEngine() throws Exception {
        Process game = game();
        try {
            ok("POST", "/api/attach", new JSONObject().put("pid", game.pid()));
            assertEquals(game.pid(), ok("GET", "/api/status", null).getJSONObject("process").getLong("pid"));
            ok("POST", "/api/unknown", new JSONObject().put("type", "i32"));
            ok("POST", "/api/filter", new JSONObject().put("kind", "unchanged"));
            // An unknown-value scan followed by an unchanged filter leaves candidates in the
            // game's memory; the first address is used for the write, read and freeze checks.
            String address = ok("GET", "/api/results?limit=1", null).getJSONArray("items").getJSONObject(0).getString("address");
            ok("POST", "/api/write", new JSONObject().put("address", address).put("value", "4660"));
            assertEquals(4660, ok("POST", "/api/read", new JSONObject().put("address", address)).getInt("dec"));
            ok("POST", "/api/freeze", new JSONObject().put("addresses", new JSONArray().put(address)).put("value", "4660"));
            assertEquals(1, ok("GET", "/api/frozen", null).getJSONArray("frozen").length());
            ok("POST", "/api/unfreeze", new JSONObject().put("addresses", new JSONArray()));
            ok("POST", "/api/detach", null);
        } finally { game.destroy(); }
        // After detaching, the backend choice is stored under memory.backend in the config.
        ok("POST", "/api/memory", new JSONObject().put("backend", "wanmain"));
        assertEquals("wanmain", ok("GET", "/api/config", null).getJSONObject("memory").getString("backend"));
    }

    @Test public void conversationsAreSavedListedReadAndDeleted() throws Exception {
        // A conversation id made of "c1" repeated 16 times, 32 characters in all.
        String c = "/api/ai/conversations/" + "c1".repeat(16);
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "第一问"))
            .put(new JSONObject().put("role", "assistant").put("content", "回答"));
        // Saving returns a title taken from the first user message.
        assertEquals("第一问", ok("POST", c, new JSONObject().put("messages", messages)).getString("title"));
        assertEquals("c1".repeat(16), ok("GET", "/api/ai/conversations", null).getJSONArray("conversations").getJSONObject(0).getString("id"));
        assertEquals(2, ok("GET", c, null).getJSONArray("messages").length());
        ok("DELETE", c, null);
        assertEquals(404, call("GET", c, null).getInt(1));
    }

    @Test public void uploadedAttachmentReachesTheChat() throws Exception {
        JSONObject meta = ok("POST", "/api/ai/attachments", new JSONObject().put("name", "note.txt")
            .put("data", Base64.getEncoder().encodeToString("ATTACH-42 内容".getBytes(StandardCharsets.UTF_8))));
        // The upload is stored under the workspace in the files dir, at the relative path it
        // returns.
        assertTrue(new File(app.get().getFilesDir(), "workspace/" + meta.getString("path")).isFile());
        try (ChatServer server = chatServer()) {
            JSONObject message = new JSONObject().put("role", "user").put("content", "看附件")
                .put("attachments", new JSONArray().put(new JSONObject().put("id", meta.getString("id"))));
            JSONObject reply = ok("POST", "/api/ai/chat", new JSONObject().put("messages", new JSONArray().put(message)));
            assertTrue(reply.toString(), reply.getString("content").contains("ATTACH-42"));
        }
    }

    @Test public void helperProjectsLiveInTheFilesDir() throws Exception {
        assertTrue(ok("POST", "/api/helper-template/open", null).getBoolean("is_template"));
        String id = ok("POST", "/api/helpers", new JSONObject().put("name", "测试").put("package_name", "com.example.game")).getString("id");
        assertTrue(new File(app.get().getFilesDir(), "helpers/" + id).isDirectory());
        JSONObject list = ok("GET", "/api/helpers", null);
        assertEquals("ready", list.getJSONObject("template").getString("status"));
        assertTrue(list.getJSONArray("projects").toString().contains(id));
        assertEquals("com.example.game", ok("GET", "/api/helpers/" + id, null).getString("package_name"));
        String header = "jni/include/AutoGGTarget.h";
        assertTrue(ok("GET", "/api/helpers/" + id + "/sources", null).getJSONArray("files").toString().contains("AutoGGTarget.h"));
        JSONObject path = new JSONObject().put("path", header);
        assertTrue(ok("POST", "/api/helpers/" + id + "/source/read", path).getString("content").contains("kVerified = false"));
        ok("POST", "/api/helpers/" + id + "/source/save", new JSONObject(path.toString()).put("content", "// 已适配\n"));
        assertEquals("// 已适配\n", ok("POST", "/api/helpers/" + id + "/source/read", path).getString("content"));
        JSONObject updated = ok("POST", "/api/helpers/" + id + "/update", new JSONObject().put("completed", new JSONArray().put("version")).put("notes", "n"));
        assertTrue(updated.getJSONArray("checklist").getJSONObject(0).getBoolean("done"));
        JSONArray export = call("GET", "/api/helpers/" + id + "/export", null);
        assertEquals(200, export.getInt(1));
        assertTrue(export.getString(2).startsWith("PK"));
        ok("DELETE", "/api/helpers/" + id, null);
        assertEquals(400, call("GET", "/api/helpers/" + id, null).getInt(1));
    }

    @Test public void mcpServiceFollowsTheSettingTheLaunchAndItsStopAction() throws Exception {
        // Enabling answers with a new token; the pump lets the service start before it is looked
        // up and pinged.
        String token = ok("POST", "/api/mcp/service", new JSONObject().put("enabled", true)).getString("new_token");
        phone.pump();
        assertNotNull(phone.service(McpService.class));
        assertEquals(200, mcpPing(token));
        // Off and at once on again: the off answer shows it stopped, and it listens again after.
        assertFalse(ok("POST", "/api/mcp/service", new JSONObject().put("enabled", false)).getJSONObject("service").getBoolean("running"));
        // The immediate re-enable must bring the listener back once pumped.
        ok("POST", "/api/mcp/service", new JSONObject().put("enabled", true));
        phone.pump();
        assertTrue(ok("GET", "/api/mcp", null).getJSONObject("service").getBoolean("running"));
        assertEquals(200, mcpPing(token));
        ok("POST", "/api/mcp/service", new JSONObject().put("enabled", false));
        phone.pump();
        // After disabling and pumping, the service is gone and the port refuses connections.
        assertNull(phone.service(McpService.class));
        assertThrows(IOException.class, () -> mcpPing(token));
        ok("POST", "/api/mcp/service", new JSONObject().put("enabled", true));
        // The enabled setting survives a relaunch: the reopened activity starts the service again
        // with the same token.
        close(); open(); phone.pump();
        assertEquals(200, mcpPing(token));
        // Pressing the service's stop action ends the listener and also turns the setting off.
        assertTrue(phone.press("关闭服务"));
        phone.pump(); phone.pump();
        assertThrows(IOException.class, () -> mcpPing(token));
        assertFalse(ok("GET", "/api/mcp", null).getJSONObject("service").getBoolean("enabled"));
    }

    @Test public void streamedChatShowsTheOverlayWhileTheActivityIsHidden() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        try (ChatServer server = chatServer()) {
            // The activity is hidden before the chat, so the reply has to surface in the overlay.
            app.pause().stop(); hidden = true;
            List<JSONObject> events = chat("c1", "你好助手");
            assertTrue(events.toString(), events.stream().anyMatch(e -> e.getString("type").equals("delta")));
            // The stub server's final answer contains the user's text.
            assertTrue(events.toString(), events.get(events.size() - 1).getString("content").contains("你好助手"));
            phone.pump();
            assertTrue(Launcher.overlay(), Launcher.overlay().contains("AI 助手"));
            app.restart().resume(); hidden = false;
            phone.pump();
            // Showing the activity again clears the overlay.
            assertEquals("", Launcher.overlay());
        }
    }

    @Test public void pageLoadsTheAppsOwnIconAsAPng() throws Exception {
        // Fetched through the activity's WebViewClient, as the page's image tag would load it, and
        // decoded to a 96-pixel-wide bitmap.
        WebResourceResponse icon = Launcher.fetch(app.get(), "/api/app-icon/com.zennetec.app");
        assertEquals("image/png", icon.getMimeType());
        assertEquals(96, BitmapFactory.decodeStream(icon.getData()).getWidth());
    }

    @Test public void pageShowsTheScreenshotTaken() throws Exception {
        // Before any screenshot is taken the image answers 404.
        assertEquals(404, Launcher.fetch(app.get(), "/api/phone/shot.jpg").getStatusCode());
        int width = ok("POST", "/api/phone/screenshot", null).getInt("image_width");
        byte[] shot = Launcher.fetch(app.get(), "/api/phone/shot.jpg?t=1").getData().readAllBytes();
        // The bytes fetched with a cache-busting query equal the bridge route's body, and they
        // decode to the width the screenshot call reported.
        assertEquals(call("GET", "/api/phone/shot.jpg", null).getString(2), new String(shot, StandardCharsets.UTF_8));
        assertEquals(width, BitmapFactory.decodeByteArray(shot, 0, shot.length).getWidth());
    }

    @Test public void downloadedPcapIsSavedWhereTheToastSays() throws Exception {
        // A capture with no filter, stopped at once, still produces a pcap file to download.
        int id = ok("POST", "/api/capture/start", new JSONObject().put("iface", "lo")).getInt("id");
        ok("POST", "/api/capture/stop", null);
        String path = "/api/capture/pcap?id=" + id;
        assertTrue(Launcher.download(app.get(), path, Launcher.fetch(app.get(), path), -1));
        // Waits up to 10 seconds, pumping, for the toast that reports the save.
        for (long deadline = System.currentTimeMillis() + 10_000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < deadline; Thread.sleep(10)) phone.pump();
        File saved = new File(app.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "capture-" + id + ".pcap");
        assertEquals("已保存到 " + saved, ShadowToast.getTextOfLatestToast());
        // The saved copy matches byte for byte the capture file in the files dir's capture folder.
        assertArrayEquals(Files.readAllBytes(new File(app.get().getFilesDir(), "capture/capture-" + id + ".pcap").toPath()), Files.readAllBytes(saved.toPath()));
    }
}

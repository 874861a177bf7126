package com.zennetec.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.zennetec.stubs.ChatServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The agent running each tool class's tools through the chat-completions stand-in, wired as the program wires them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final File device = new File(System.getenv("AUTOGG_DEVICE_DIR"));
    private final SuShell su = new SuShell();
    private ChatServer chat;
    private ConfigStore config;
    private ApiRouter router;

    @Before public void setUp() throws Exception {
        assertEquals(0, su.run("rm -rf " + device + " && mkdir -p " + device, 5000).exitCode);
        chat = new ChatServer(0);
        File root = tmp.getRoot(), ws = tmp.newFolder("ws");
        config = new ConfigStore(new File(root, "config.json"));
        ai("base_url", chat.baseUrl()); ai("api_key", "test-key");
        PhoneController phone = new PhoneController(su, tmp.newFolder("shots"));
        router = new ApiRouter(HelperRuntimeTest.ASSETS, config, null, new AiAgent(null, phone, new SystemTools(ws)), null, phone);
        router.setSkills(new Skills(new File(root, "builtin"), new File(root, "user"), ws, config));
        router.setCapture(new CaptureController(su, tmp.newFolder("captures"), ws));
        router.setApkStore(new ApkStore(su, tmp.newFolder("apk"), ws));
        HelperProjects helpers = new HelperProjects(tmp.newFolder("helpers"), HelperRuntimeTest.ASSETS);
        router.setHelpers(helpers);
        router.setHelperRuntime(new HelperRuntime(helpers, su));
    }

    @After public void tearDown() { chat.close(); su.kill(); }

    private void ai(String key, Object value) { config.set(new JSONObject().put("ai", new JSONObject().put(key, value))); }

    private JSONObject call(String path, JSONObject body) throws Exception {
        ApiRouter.Response response = router.handle(body == null ? "GET" : "POST", path, body);
        assertEquals(response.text(), 200, response.status);
        return new JSONObject(response.text());
    }

    private static JSONArray user(String text) { return new JSONArray().put(new JSONObject().put("role", "user").put("content", text)); }

    private JSONObject chat(String text) throws Exception { return call("/api/ai/chat", new JSONObject().put("messages", user(text))); }

    private static JSONObject result(JSONObject run, int step) { return run.getJSONArray("steps").getJSONObject(step).getJSONObject("result"); }

    private String inputs() throws Exception { return String.join("|", Files.readAllLines(new File(device, "input.log").toPath())); }

    @Test public void phoneToolsRunInOrderAndScreensReachTheModelWithVisionOnly() throws Exception {
        ApkStoreTest.install();
        JSONObject run = chat("tool: list_apps {query:APKTEST}\ntool: launch_app {app:'com.autogg.apktest/.Main'}\ntool: phone_info {}"
                + "\ntool: screenshot {}\ntool: inspect_screen {x:0,y:0,width:500,height:500}\ntool: tap {x:500,y:500}"
                + "\ntool: long_press {x:0,y:0}\ntool: swipe {from_x:0,from_y:1000,to_x:1000,to_y:0}\ntool: type_text {text:'a b'}"
                + "\ntool: press_key {key:back}\ntool: open_url {url:'https://example.com/'}");
        assertEquals(11, run.getJSONArray("steps").length());
        assertEquals("[\"com.autogg.apktest\"]", result(run, 0).getJSONArray("apps").toString());
        assertEquals("com.autogg.apktest/.Main", result(run, 2).getString("focus"));
        assertEquals(1080, result(run, 3).getInt("width"));
        assertFalse(result(run, 3).has("image_data_url") || result(run, 4).has("image_data_url"));
        for (int i = 0; i < 11; i++) assertFalse(result(run, i).toString(), result(run, i).has("error"));
        assertEquals("tap 540 1200|swipe 0 0 0 0 800|swipe 0 2399 1079 0 300|text a b|keyevent KEYCODE_BACK", inputs());
        assertEquals("https://example.com/", result(run, 10).getString("opened"));
        assertTrue(run.getString("content"), run.getString("content").endsWith("收到图片 2 张"));

        ai("vision", false);
        run = chat("tool: screenshot {}");
        assertEquals(1080, result(run, 0).getInt("width"));
        assertFalse(run.getString("content"), run.getString("content").contains("收到图片"));

        ai("phone_tools", false);
        assertTrue(result(chat("tool: tap {x:1,y:1}"), 0).getString("error").contains("未知工具"));
        assertEquals(5, inputs().split("\\|").length);
    }

    @Test public void agentReadsABackgroundTerminalTaskWithACharacterWrittenInTwoParts() throws Exception {
        JSONObject run = chat("tool: run_terminal {command:\"sleep 2; printf '\\\\344\\\\270'; sleep 1; printf '\\\\255'\",background:true}"
                + "\ntool: read_terminal {task_id:'term-1',wait_ms:5000}\ntool: read_terminal {task_id:'term-1',wait_ms:5000}");
        assertTrue(result(run, 0).getBoolean("running"));
        assertEquals("中", result(run, 1).getString("output") + result(run, 2).getString("output"));
    }

    @Test public void agentListsAndReadsEnabledSkills() throws Exception {
        call("/api/skills", new JSONObject().put("name", "greet").put("content", "---\nname: greet\ndescription: 打招呼\n---\n先说你好\n"));
        call("/api/skills", new JSONObject().put("name", "off").put("content", "# 停用\n"));
        call("/api/skills/off/enabled", new JSONObject().put("enabled", false));
        JSONObject run = chat("tool: list_skills {}\ntool: read_skill {name:greet,start_line:5}");
        assertEquals(1, result(run, 0).getJSONArray("skills").length());
        assertEquals("打招呼", result(run, 0).getJSONArray("skills").getJSONObject(0).getString("description"));
        assertEquals("先说你好\n", result(run, 1).getString("content"));
        assertTrue(run.getString("content").contains("先说你好"));
    }

    @Test public void agentRunsCaptureToolsOnlyWhenEnabled() throws Exception {
        JSONObject run = chat("tool: capture_info {}\ntool: capture_status {}");
        assertTrue(result(run, 0).getString("version").contains("tcpdump"));
        assertFalse(result(run, 1).getBoolean("running"));
        ai("capture_tools", false);
        assertTrue(result(chat("tool: capture_status {}"), 0).getString("error").contains("未知工具"));
    }

    @Test public void agentReadsTheManifestOfAnExtractedApk() throws Exception {
        ApkStoreTest.install();
        String id = result(chat("tool: extract_apk {package:com.autogg.apktest}"), 0).getString("id");
        JSONObject run = chat("tool: read_apk_entry {session_id:'" + id + "',entry:AndroidManifest.xml}");
        String manifest = result(run, 0).getString("content");
        assertTrue(manifest, manifest.contains("package=\"com.autogg.apktest\"") && manifest.contains("android.permission.INTERNET"));
    }

    @Test public void agentTestsAHelperProjectAndStreamsProgress() throws Exception {
        String id = call("/api/helpers", new JSONObject().put("name", "测试").put("package_name", "com.example.game")).getString("id");
        List<JSONObject> events = new ArrayList<>();
        router.chatStream(user("tool: test_helper_project {project_id:'" + id + "'}"), events::add);
        assertTrue(events.stream().anyMatch(e -> e.getString("type").equals("helper_test_progress") && e.getString("project_id").equals(id)));
        JSONObject done = events.get(events.size() - 1);
        assertEquals("passed", result(done, 0).getString("state"));
        assertTrue(call("/api/helpers/" + id + "/test-report", null).getBoolean("passed"));
    }
}

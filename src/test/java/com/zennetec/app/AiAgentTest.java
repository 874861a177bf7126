/*
 * Drives the AI agent end to end through ApiRouter, both by routed requests and by chatStream,
 * against a ChatServer started once for the whole class. Each test gets a fresh temporary
 * workspace holding note.txt, and a ConfigStore whose "ai" section points at that server. The
 * assertions show how the server behaves: it echoes the user text after "收到: ", and it turns each
 * "tool: name {json}" line into a tool call before it replies with the tool results. The tests
 * cover plain replies, tool steps and their parts, streamed events, pause/resume/cancel, ask_user
 * answered over separate routes, readonly permission, the MCP service round trip, helper projects
 * and the loop's error paths.
 */
package com.zennetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.zennetec.stubs.ChatServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent loop through ApiRouter against the chat-completions stand-in. */
public class AiAgentTest {
    /**
     * A new folder for each test, so workspace files and config.json never carry over from one
     * test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static so that one ChatServer serves every test; startChat and stopChat open and close it
     * once per class.
     */
    private static ChatServer chat;
    private ConfigStore config;
    private ApiRouter router;
    private File work;

    /**
     * The server is built with port 0, and setUp reads its address back through baseUrl() rather
     * than assuming a port.
     */
    @BeforeClass public static void startChat() throws Exception { chat = new ChatServer(0); }
    @AfterClass public static void stopChat() { chat.close(); }

    @Before public void setUp() throws Exception {
        work = tmp.newFolder("workspace");
        // The content is non-ASCII, so the later equality checks on read_file results also prove
        // the UTF-8 round trip.
        Files.write(new File(work, "note.txt").toPath(), "便签内容".getBytes(StandardCharsets.UTF_8));
        config = new ConfigStore(new File(tmp.getRoot(), "config.json"));
        ai("base_url", chat.baseUrl());
        ai("api_key", "test-key");
        // The engine has no driver; it is shared by the router and the agent.
        Engine engine = new AndroidEngine(new SuShell(), null);
        // The agent's SystemTools are rooted at the workspace, which is why read_file with the
        // relative path "note.txt" finds the file written above.
        router = new ApiRouter(null, config, engine, new AiAgent(engine, null, new SystemTools(work)));
    }

    /**
     * Each call sends a single key nested under "ai". Later calls such as permission or model rely
     * on base_url and api_key set in setUp still being in place afterwards.
     */
    private void ai(String key, Object value) { config.set(new JSONObject().put("ai", new JSONObject().put(key, value))); }

    /**
     * Fails with the response body as the message when the status is not 200, so that route errors
     * show their detail.
     */
    private JSONObject call(String path, JSONObject body) throws Exception {
        ApiRouter.Response response = router.handle("POST", path, body);
        assertEquals(response.text(), 200, response.status);
        return new JSONObject(response.text());
    }

    /**
     * Builds a one-message conversation in chat-completions shape, which is the form both the chat
     * route and chatStream take.
     */
    private static JSONArray user(String text) {
        return new JSONArray().put(new JSONObject().put("role", "user").put("content", text));
    }

    /**
     * An empty request_id leaves the run untracked. A named id such as "ask1" is what the question
     * and answer routes use to find the run.
     */
    private JSONObject chat(String text, String id) throws Exception {
        return call("/api/ai/chat", new JSONObject().put("messages", user(text)).put("request_id", id));
    }

    /**
     * Picks the result object of the given step. For example, result(run, 1) is the second tool
     * call's output.
     */
    private static JSONObject result(JSONObject run, int step) { return run.getJSONArray("steps").getJSONObject(step).getJSONObject("result"); }

    /**
     * Checks the condition first and then every 20 ms, failing with the given label once 10
     * seconds have passed without it becoming true.
     */
    private static void until(String what, java.util.function.BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) fail("等待超时: " + what);
    }

    @Test public void testProbeAnswers() throws Exception {
        // The probe route sends its own fixed message, so the expected reply is the server's echo
        // prefix in front of that probe text.
        JSONObject probe = call("/api/ai/test", new JSONObject());
        assertTrue(probe.getBoolean("ok"));
        assertEquals("收到: 回复:OK", probe.getString("reply"));
    }

    @Test public void chatWithoutTools() throws Exception {
        // Text without tool lines must produce a direct reply with no steps and a null error.
        JSONObject run = chat("你好", "");
        assertEquals("收到: 你好", run.getString("content"));
        assertEquals(0, run.getJSONArray("steps").length());
        assertTrue(run.isNull("error"));
    }

    @Test public void chatRunsToolsAndFeedsResultsBack() throws Exception {
        // Two tool lines in one message become two steps, run in order. Their results go back to
        // the model, which answers with "工具结果: " followed by them.
        JSONObject run = chat("看看\ntool: list_processes {}\ntool: read_file {\"path\":\"note.txt\"}", "");
        assertEquals("list_processes", run.getJSONArray("steps").getJSONObject(0).getString("tool"));
        assertTrue(result(run, 0).getInt("count") > 0);
        assertEquals("便签内容", result(run, 1).getString("content"));
        assertTrue(run.getString("content"), run.getString("content").startsWith("工具结果: ") && run.getString("content").contains("便签内容"));
        JSONArray parts = run.getJSONArray("parts");
        // Parts record the two tool steps first and the final text last, in the order they
        // happened.
        assertEquals("step,step,text", parts.getJSONObject(0).getString("type") + "," + parts.getJSONObject(1).getString("type") + "," + parts.getJSONObject(2).getString("type"));
    }

    @Test public void chatStreamSendsEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // The callback receives every event synchronously, so the list is complete once chatStream
        // returns.
        router.chatStream(user("tool: read_file {\"path\":\"note.txt\"}"), events::add);
        List<String> types = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (JSONObject event : events) {
            // Runs of the same event type collapse into one entry, so several delta events count
            // once in the sequence check.
            if (types.isEmpty() || !types.get(types.size() - 1).equals(event.getString("type"))) types.add(event.getString("type"));
            if (event.getString("type").equals("delta")) text.append(event.getString("text"));
        }
        // The expected order is: connect, run the tool, report its end, a second status before the
        // follow-up request, the streamed text, then done.
        assertEquals(List.of("status", "tool_start", "tool_end", "status", "delta", "done"), types);
        assertEquals("connecting", events.get(0).getString("phase"));
        assertEquals("read_file", events.get(1).getString("tool"));
        assertEquals("便签内容", events.get(2).getJSONObject("step").getJSONObject("result").getString("content"));
        JSONObject done = events.get(events.size() - 1);
        // The done event's content must equal all the delta texts joined together.
        assertEquals(text.toString(), done.getString("content"));
        assertEquals(1, done.getJSONArray("steps").length());
        assertFalse(done.getBoolean("cancelled"));
    }

    @Test public void controlPausesResumesAndCancels() throws Exception {
        // Registering before the run starts lets the pause below take effect before any request
        // goes out.
        AiRunControl control = router.registerChat("run1");
        JSONObject paused = call("/api/ai/control", new JSONObject().put("id", "run1").put("action", "pause"));
        assertTrue(paused.getBoolean("active") && paused.getBoolean("paused"));
        List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
        long started = System.currentTimeMillis();
        Thread run = new Thread(() -> {
            // Any exception is recorded as a "thrown" event so the main thread still sees the run
            // end. That event type would fail the final "done" assertion.
            try { router.chatStream(user("tool: wait {\"ms\":20000}"), events::add, control); }
            catch (Exception e) { events.add(new JSONObject().put("type", "thrown")); }
        });
        run.start();
        // Half a second gives a run that wrongly ignored the pause time to emit something.
        Thread.sleep(500);
        assertTrue("暂停时不应发出请求", events.isEmpty());
        call("/api/ai/control", new JSONObject().put("id", "run1").put("action", "resume"));
        // After resume, the wait tool must actually begin before cancel is sent. The cancel then
        // has to cut short a 20 000 ms wait.
        until("工具开始", () -> events.stream().anyMatch(e -> e.getString("type").equals("tool_start")));
        JSONObject cancelled = call("/api/ai/control", new JSONObject().put("id", "run1").put("action", "cancel"));
        assertFalse(cancelled.getBoolean("active"));
        run.join(10000);
        // Finishing within 15 s shows the cancel interrupted the 20 s wait instead of letting it
        // run out.
        assertTrue(System.currentTimeMillis() - started < 15000);
        JSONObject done = events.get(events.size() - 1);
        assertEquals("done", done.getString("type"));
        assertTrue(done.getBoolean("cancelled"));
        // Released with the same control object that registerChat returned.
        router.releaseChat("run1", control);
    }

    @Test public void questionIsAnsweredThroughTheRouter() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // chat blocks while ask_user waits, so it runs on its own thread. outcome ends up holding
        // either the JSONObject reply or the exception.
        Thread run = new Thread(() -> {
            try { outcome.set(chat("tool: ask_user {\"question\":\"选哪个?\",\"options\":[\"甲\",\"乙\"]}", "ask1")); }
            catch (Exception e) { outcome.set(e); }
        });
        run.start();
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        until("问题", () -> {
            // BooleanSupplier cannot throw checked exceptions, so a failed route call is rewrapped
            // as IllegalStateException.
            try { asked.set(call("/api/ai/question", new JSONObject().put("id", "ask1")).optJSONObject("question")); }
            catch (Exception e) { throw new IllegalStateException(e); }
            return asked.get() != null;
        });
        assertEquals("选哪个?", asked.get().getString("question"));
        // The answer has to name the id of the question that was read back, not only the run id.
        assertTrue(call("/api/ai/answer", new JSONObject().put("id", "ask1").put("question_id", asked.get().getString("id"))
                .put("answer", "乙")).getBoolean("accepted"));
        run.join(10000);
        // A ClassCastException here means the background chat stored an exception instead of a
        // reply.
        JSONObject done = (JSONObject) outcome.get();
        assertEquals("乙", result(done, 0).getString("answer"));
        assertTrue(done.getString("content").contains("乙"));
    }

    @Test public void readonlyRefusesWritingTools() throws Exception {
        // Switches the agent to readonly for this test only; the next test gets a fresh config.
        ai("permission", "readonly");
        // Five calls in one message: a write, a read, two MCP calls and a stop_terminal for an
        // unknown task id. Steps 0 to 4 follow that order.
        JSONObject run = chat("tool: write_file {\"path\":\"x.txt\",\"content\":\"x\"}\ntool: read_file {\"path\":\"note.txt\"}"
                + "\ntool: list_mcp_servers {}\ntool: list_mcp_tools {\"server_id\":\"x\"}\ntool: stop_terminal {\"task_id\":\"t9\"}", "");
        assertTrue(result(run, 0).getString("error").contains("仅读取模式"));
        // The refusal must also leave no file behind.
        assertFalse(new File(work, "x.txt").exists());
        assertEquals("便签内容", result(run, 1).getString("content"));
        // McpManager keeps its own rule: listing is allowed, connecting is not; stop_terminal changes nothing.
        assertTrue(result(run, 2).has("servers"));
        assertTrue(result(run, 3).getString("error").contains("禁用外部 MCP"));
        // Only asserts that stop_terminal is not refused on readonly grounds; whatever else it
        // returns for the unknown task is allowed.
        assertFalse(result(run, 4).toString(), result(run, 4).optString("error").contains("仅读取模式"));
    }

    @Test public void mcpServiceServesAgentToolsToTheClient() throws Exception {
        // Enabling the service returns a fresh token; the MCP client must send that token as its
        // Bearer header.
        String token = call("/api/mcp/service", new JSONObject().put("enabled", true).put("permission", "auto")).getString("new_token");
        try (McpHttpServer server = new McpHttpServer(router.mcp)) {
            // Port 0 is passed; the test then takes the URL from router.mcp.endpoint instead of
            // building it.
            server.start(0);
            JSONObject entry = new JSONObject().put("name", "本机").put("url", router.mcp.endpoint);
            // The entry is copied through toString, so the wrong-token headers never reach the
            // entry that is registered below.
            try (McpClient wrong = new McpClient(new JSONObject(entry.toString()).put("transport", "http").put("timeout_ms", 5000)
                    .put("headers", new JSONObject().put("Authorization", "Bearer x")), null)) {
                // Reaching this line means the constructor connected despite the wrong token; the
                // catch expects the failure to carry HTTP 401.
                fail("错误令牌不应连接成功");
            } catch (Exception expected) { assertTrue(expected.getMessage().contains("401")); }
            // Registers the local service as an MCP server with the right token and takes the id
            // of the first listed server.
            String id = call("/api/mcp/servers", entry.put("headers", new JSONObject().put("Authorization", "Bearer " + token)))
                    .getJSONArray("servers").getJSONObject(0).getString("id");
            JSONArray tools = call("/api/mcp/servers/" + id + "/test", new JSONObject()).getJSONArray("tools");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < tools.length(); i++) names.add(tools.getJSONObject(i).getString("name"));
            assertTrue(names.toString(), names.containsAll(List.of("list_processes", "read_file", "run_terminal")));
            // ask_user and call_mcp_tool must not be offered through the service.
            assertFalse(names.contains("ask_user") || names.contains("call_mcp_tool"));
            // The agent calls its own read_file through MCP, so the file content comes back inside
            // structuredContent.
            JSONObject run = chat("tool: call_mcp_tool " + new JSONObject().put("server_id", id).put("tool_name", "read_file")
                    .put("arguments_json", "{\"path\":\"note.txt\"}"), "");
            assertEquals("便签内容", result(run, 0).getJSONObject("structuredContent").getString("content"));
        }
    }

    @Test public void helperProjectToolsWorkOnGeneratedProjects() throws Exception {
        // A path relative to the working directory, so this test expects to run from the module
        // root where src/main/assets exists.
        File assets = new File("src/main/assets");
        router.setHelpers(new HelperProjects(tmp.newFolder("helpers"), new Assets() {
            public boolean exists(String path) { return new File(assets, path).isFile(); }
            public byte[] read(String path) throws java.io.IOException { return Files.readAllBytes(new File(assets, path).toPath()); }
        }));
        // The generated project's id feeds every later call.
        String id = result(chat("tool: generate_helper_project {\"name\":\"测试\",\"package_name\":\"com.example.game\"}", ""), 0).getString("id");
        // Left without its closing brace on purpose. The save call appends a content field and
        // then closes the object, while the read call closes it straight away.
        String source = "{\"project_id\":\"" + id + "\",\"path\":\"jni/src/main.cpp\"";
        JSONObject run = chat("tool: save_helper_source " + source + ",\"content\":\"int main() { return 0; }\"}\ntool: read_helper_source " + source
                + "}\ntool: export_helper_project {\"project_id\":\"" + id + "\"}", "");
        assertTrue(result(run, 0).getBoolean("saved"));
        assertEquals("int main() { return 0; }", result(run, 1).getString("content"));
        // Any escaped slashes are turned back into "/" so the entry names match whichever way they
        // were serialized.
        String entries = result(run, 2).getJSONArray("entries").toString().replace("\\/", "/");
        assertTrue(entries, entries.contains("\"jni/src/main.cpp\"") && entries.contains("\"autogg-project.json\""));
    }

    @Test public void loopErrorPaths() throws Exception {
        // An unknown tool name and unparsable arguments each become a step error, and the loop
        // still ends with a normal final reply.
        JSONObject run = chat("tool: no_such_tool {}\ntool: read_file {bad", "");
        assertTrue(result(run, 0).getString("error").contains("未知工具"));
        assertTrue(result(run, 1).getString("error").contains("JSON"));
        assertTrue(run.getString("content").startsWith("工具结果: "));

        StringBuilder many = new StringBuilder();
        // Asks for MAX_STEPS + 1 calls. The loop must stop at exactly MAX_STEPS steps and report
        // the limit in its error.
        for (int i = 0; i <= AiAgent.MAX_STEPS; i++) many.append("tool: get_status {}\n");
        run = chat(many.toString(), "");
        assertEquals(AiAgent.MAX_STEPS, run.getJSONArray("steps").length());
        assertTrue(run.getString("error").contains(AiAgent.MAX_STEPS + " 步"));

        // An empty model makes the server answer HTTP 400. The chat route still returns 200, with
        // that text in its error field.
        ai("model", "");
        run = chat("你好", "");
        assertTrue(run.getString("error"), run.getString("error").contains("HTTP 400: model 为必填"));
        // The probe route turns the same failure into a thrown exception instead of a 200 reply.
        try { call("/api/ai/test", new JSONObject()); fail("模型出错时测试应失败"); }
        catch (Exception expected) { assertTrue(expected.getMessage().contains("model 为必填")); }
    }
}

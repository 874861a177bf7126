package com.zennetec.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request routing and AI orchestration for the embedded API.
 */
public class ApiRouter {
    /**
     * Immutable HTTP reply. headers may be null, as the two-argument constructor passes null.
     */
    public static class Response {
        public final int status;
        public final byte[] data;
        public final String contentType;
        public final Map<String, String> headers;

        public Response(int status, byte[] data) {
            this(status, data, "application/json; charset=utf-8", null);
        }

        public Response(int status, byte[] data, String contentType, Map<String, String> headers) {
            this.status = status;
            this.data = data;
            this.contentType = contentType;
            this.headers = headers;
        }

        /**
         * Serialises the JSON as UTF-8, matching the charset in the default content type.
         */
        public static Response json(int status, JSONObject value) {
            return new Response(status, value.toString().getBytes(StandardCharsets.UTF_8));
        }

        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /**
     * Streaming sink for agent events. chatStream hands its send method to the agent loop as the
     * per-event callback.
     */
    public interface Emitter { void send(JSONObject event) throws Exception; }

    /** Resolves process icons and labels. */
    public interface IconProvider {
        byte[] iconForProcess(String name);
        /** Display label for this process, or null if none is known. */
        String labelForProcess(String name);
    }

    private final Assets assets;
    private final ConfigStore config;
    private final Engine engine;
    private final AiAgent agent;
    private final IconProvider icons;
    private final PhoneController phone;
    public final McpManager mcp;

    /** Skill library. */
    public Skills skills;
    private AiAttachments attachments;

    public void setSkills(Skills value) { skills = value; agent.skills = value; }

    public void setAttachments(AiAttachments value) { attachments = value; }
    private CaptureController capture;

    public void setCapture(CaptureController value) { capture = value; agent.capture = value; }
    private AiConversations conversations;

    public void setConversations(AiConversations value) { conversations = value; }

    private HelperRuntime helperRuntime;

    public void setHelperRuntime(HelperRuntime value) { helperRuntime = value; agent.helperRuntime = value; }
    private HelperProjects helpers;

    public void setHelpers(HelperProjects value) { helpers = value; agent.helpers = value; }
    private ApkStore apks;

    public void setApkStore(ApkStore value) { apks = value; agent.apks = value; }
    private Updater updater;

    public void setUpdater(Updater value) { updater = value; }
    private final Map<String, String> procNames = new ConcurrentHashMap<>();
    private final Map<String, AiRunControl> aiRuns = new ConcurrentHashMap<>();

    /**
     * Creates the run control for one AI request. A null or empty id is never put in aiRuns, so
     * that run cannot be reached by /api/ai/control, /api/ai/answer or /api/ai/question.
     */
    public AiRunControl registerChat(String id) throws Exception {
        AiRunControl control = new AiRunControl();
        // 仅在提供了非空 id 时允许用户输入
        control.userInputEnabled = id != null && !id.isEmpty();
        // autoAnswerDefault: 自动回答开关的默认值,来自 config.ai.auto_answer_default
        control.autoAnswerDefault = config.get().getJSONObject("ai")
            .optBoolean("auto_answer_default", false);
        // putIfAbsent makes the duplicate check and the insert one atomic step. A second live
        // request with the same id throws, and the first keeps its entry.
        if (id != null && !id.isEmpty() && aiRuns.putIfAbsent(id, control) != null) {
            throw new Exception("AI 请求编号重复");
        }
        return control;
    }

    /**
     * Cancels first, so anything the run is still waiting on is released, then drops the entry.
     */
    public void releaseChat(String id, AiRunControl control) {
        control.cancel();
        if (id != null && !id.isEmpty()) {
            // The two-argument remove deletes only while the id still maps to this control, so a
            // newer run registered under the same id is left alone.
            aiRuns.remove(id, control);
        }
    }

    /**
     * Cancels only. The entries stay until each owner calls releaseChat.
     */
    public void cancelChats() {
        for (AiRunControl control : aiRuns.values()) {
            control.cancel();
        }
    }

    public ApiRouter(Assets assets, ConfigStore config, Engine engine, AiAgent agent) {
        this(assets, config, engine, agent, null, null);
    }
    public ApiRouter(Assets assets, ConfigStore config, Engine engine, AiAgent agent, IconProvider icons) {
        this(assets, config, engine, agent, icons, null);
    }

    /**
     * agent must be non-null because it is dereferenced below. With a null config there is no
     * McpManager and no skills, and no AI flags are applied.
     */
    public ApiRouter(Assets assets, ConfigStore config, Engine engine, AiAgent agent,
                     IconProvider icons, PhoneController phone) {
        this.assets = assets; this.config = config; this.engine = engine; this.agent = agent;
        this.icons = icons; this.phone = phone;
        this.mcp = config == null ? null : new McpManager(config, agent);
        this.agent.mcp = this.mcp;
        if (config != null) {
            setSkills(new Skills(new File("skills"), new File("data/skills"),
                    new File("data/workspace"), config));
        }
        if (config != null) applyAiFlags(config.get().getJSONObject("ai"));
    }

    /**
     * Copies the AI switches from config onto the agent. It runs again before every chat, so
     * config changes take effect on the next request.
     */
    private void applyAiFlags(JSONObject ai) {
        agent.permission = ai.optString("permission", "auto");
        agent.phoneTools = ai.optBoolean("phone_tools", true);
        agent.vision = ai.optBoolean("vision", true);
        agent.captureTools = ai.optBoolean("capture_tools", true);
        agent.contextK = ai.optInt("context_k", 1000);
    }

    /** Guards a phone-dependent route on a device that lacks the capability. */
    private void requirePhone() throws Exception {
        if (phone == null) {
            throw new Exception("手机操作不可用:该接口需要 root 与 Android 设备");
        }
    }

    /**
     * Prefix groups are tried first, each with its own error mapping. Only the routes left over
     * reach the two switches, which read config and let exceptions propagate.
     */
    public Response handle(String method, String path, JSONObject body) throws Exception {
        String route = path;
        Map<String, String> query = new HashMap<>();
        int question = path.indexOf('?');
        if (question >= 0) {
            route = path.substring(0, question);
            String rawQuery = path.substring(question + 1);
            // Query values are not URL-decoded here; routes call decoded() themselves where
            // needed. A parameter with no '=' or an empty name is skipped, and a repeated name
            // keeps the last value.
            for (String parameter : rawQuery.split("&")) {
                int equals = parameter.indexOf('=');
                if (equals > 0) {
                    query.put(parameter.substring(0, equals), parameter.substring(equals + 1));
                }
            }
        }
        if (route.equals("/api/ai/attachments")) {
            if (!method.equals("POST")) return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            if (attachments == null) return Response.json(503, new JSONObject().put("detail", "附件存储未初始化"));
            try { return Response.json(200, attachments.upload(body)); }
            catch (Exception error) { return Response.json(400, new JSONObject().put("detail", error.getMessage())); }
        }
        // Any failure in this block, including a null mcp when there was no config, becomes a 400.
        // A null message gets the fallback text.
        if (route.equals("/api/mcp") || route.startsWith("/api/mcp/")) {
            try {
                if (route.equals("/api/mcp") && method.equals("GET"))
                    return Response.json(200, mcp.publicConfig());
                if (route.equals("/api/mcp/servers") && method.equals("POST"))
                    return Response.json(200, mcp.saveServer(body));
                if (route.equals("/api/mcp/service") && method.equals("POST"))
                    return Response.json(200, mcp.service(body));
                if (route.startsWith("/api/mcp/servers/")) {
                    String[] parts = route.substring("/api/mcp/servers/".length()).split("/");
                    if (parts.length == 1 && method.equals("DELETE")) return Response.json(200, mcp.delete(parts[0]));
                    if (parts.length == 2 && parts[1].equals("test") && method.equals("POST"))
                        return Response.json(200, mcp.execute("list_mcp_tools",
                                new JSONObject().put("server_id", parts[0]), "auto", null));
                }
                return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            } catch (Exception error) {
                return Response.json(400, new JSONObject().put("detail",
                        error.getMessage() == null ? "MCP 操作失败" : error.getMessage()));
            }
        }
        if (route.equals("/api/skills") || route.startsWith("/api/skills/")) {
            if (skills == null) return Response.json(503, new JSONObject().put("detail", "技能未初始化"));
            try {
                if (route.equals("/api/skills") && method.equals("GET")) return Response.json(200, skills.list());
                if (route.equals("/api/skills") && method.equals("POST"))
                    return Response.json(200, skills.save(body.getString("name"), body.getString("content")));
                if (route.equals("/api/skills/import") && method.equals("POST"))
                    return Response.json(200, skills.importFrom(body.getString("path")));
                if (route.startsWith("/api/skills/")) {
                    // The -1 limit keeps trailing empty segments, so "/api/skills/x/" splits into
                    // two parts and falls through to 405 instead of reading skill "x".
                    String[] parts = route.substring("/api/skills/".length()).split("/", -1);
                    // The skill name is percent-decoded, so "a%20b" becomes "a b". POST
                    // /api/skills/import is matched above, so here "import" only acts as an
                    // ordinary skill name.
                    String name = decoded(parts[0]);
                    if (parts.length == 1 && method.equals("GET")) {
                        String file = query.containsKey("path") ? decoded(query.get("path")) : null;
                        // A non-numeric start_line or max_lines throws NumberFormatException,
                        // which is caught below as a 400.
                        Integer start = query.containsKey("start_line") ? Integer.valueOf(query.get("start_line")) : null;
                        Integer lines = query.containsKey("max_lines") ? Integer.valueOf(query.get("max_lines")) : null;
                        return Response.json(200, skills.read(name, file, start, lines));
                    }
                    if (parts.length == 2 && parts[1].equals("enabled") && method.equals("POST"))
                        return Response.json(200, skills.setEnabled(name, body.optBoolean("enabled")));
                    if (parts.length == 1 && method.equals("DELETE")) return Response.json(200, skills.delete(name));
                }
                return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            } catch (Exception error) {
                return Response.json(400, new JSONObject().put("detail", error.getMessage() == null ? "技能操作失败" : error.getMessage()));
            }
        }
        if (route.equals("/api/capture") || route.startsWith("/api/capture/")) {
            if (capture == null)
                return Response.json(503, new JSONObject().put("detail", "抓包不可用:该接口需要 root 与 Android 设备"));
            try {
                // The bare "/api/capture" yields an empty command and ends in the 404 below. Apart
                // from pcap, commands do not check the HTTP method.
                String cmd = route.equals("/api/capture") ? "" : route.substring("/api/capture/".length());
                if (cmd.equals("pcap")) {
                    if (!method.equals("GET")) return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
                    if (!query.containsKey("id")) throw new Exception("下载 pcap 需要 id");
                    // A non-numeric id throws here and is reported as a 400.
                    int id = Integer.parseInt(query.get("id"));
                    byte[] data = capture.pcapBytes(id);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Disposition", "attachment; filename=\"" + capture.pcapName(id) + "\"");
                    return new Response(200, data, "application/octet-stream", headers);
                }
                if (cmd.equals("info")) return Response.json(200, capture.info());
                if (cmd.equals("status")) return Response.json(200, capture.status());
                // intField yields null for absent fields, leaving the capture controller to pick
                // its own limits.
                if (cmd.equals("start")) return Response.json(200, capture.start(
                    body.optString("iface", ""), body.optString("filter", ""),
                    intField(body, "max_packets"), intField(body, "max_seconds")));
                if (cmd.equals("stop")) return Response.json(200, capture.stop());
                if (cmd.equals("read")) return Response.json(200, capture.read(intField(body, "id"),
                    body.optString("mode", "summary"), body.optString("contains", ""),
                    intField(body, "offset"), intField(body, "max_lines")));
                if (cmd.equals("flows")) return Response.json(200, capture.flows(
                    intField(body, "id"), intField(body, "top")));
                if (cmd.equals("clear")) return Response.json(200, capture.clear(
                    intField(body, "id"), body.optBoolean("stop_all", false)));
                if (cmd.equals("ca")) return Response.json(200, capture.caStatus());
                if (cmd.equals("ca/install")) return Response.json(200, capture.caInstall(body.getString("path")));
                if (cmd.equals("ca/uninstall")) return Response.json(200, capture.caUninstall());
                return Response.json(404, new JSONObject().put("detail", "Not found: " + route));
            } catch (Exception error) {
                return Response.json(400, new JSONObject().put("detail",
                        error.getMessage() == null ? "抓包操作失败" : error.getMessage()));
            }
        }
        if (route.equals("/api/ai/conversations") || route.startsWith("/api/ai/conversations/")) {
            if (conversations == null) return Response.json(503, new JSONObject().put("detail", "对话存储未初始化"));
            try {
                if (route.equals("/api/ai/conversations")) {
                    if (method.equals("GET")) return Response.json(200, conversations.list());
                } else {
                    // The id is the raw rest of the path. It is not decoded and may contain '/'.
                    String id = route.substring("/api/ai/conversations/".length());
                    if (method.equals("GET")) return Response.json(200, conversations.get(id));
                    if (method.equals("POST")) return Response.json(200, conversations.save(id, body));
                    if (method.equals("DELETE")) return Response.json(200, conversations.delete(id));
                }
                return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            } catch (FileNotFoundException error) {
                return Response.json(404, new JSONObject().put("detail", "对话不存在"));
            } catch (Exception error) {
                return Response.json(400, new JSONObject().put("detail", error.getMessage()));
            }
        }
        if (route.equals("/api/helper-template/open")) {
            if (!method.equals("POST")) return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            if (helpers == null) return Response.json(503, new JSONObject().put("detail", "辅助管理未初始化"));
            return Response.json(200, helpers.templateProject());
        }
        if (route.equals("/api/helpers") || route.startsWith("/api/helpers/")) {
            if (helpers == null) return Response.json(503, new JSONObject().put("detail", "辅助管理未初始化"));
            try {
                if (route.equals("/api/helpers")) {
                    if (method.equals("GET")) return Response.json(200, helpers.list());
                    if (method.equals("POST")) return Response.json(200, helpers.create(body));
                } else {
                    // As with skills, the -1 limit keeps empty trailing segments, so a trailing
                    // slash changes the part count.
                    String[] parts = route.substring("/api/helpers/".length()).split("/", -1);
                    String id = parts[0];
                    if (parts.length == 1 && method.equals("GET")) return Response.json(200, helpers.get(id));
                    if (parts.length == 1 && method.equals("DELETE")) {
                        // When a runtime is present, delete and save go through it, not straight
                        // to the project store.
                        JSONObject deleted = helperRuntime != null ? helperRuntime.deleteProject(id) : helpers.delete(id);
                        return Response.json(200, deleted);
                    }
                    if (parts.length == 2 && parts[1].equals("sources") && method.equals("GET"))
                        return Response.json(200, helpers.sourceFiles(id));
                    if (parts.length == 3 && parts[1].equals("source") && method.equals("POST")) {
                        if (parts[2].equals("read")) return Response.json(200, helpers.readSource(id, body.getString("path")));
                        if (parts[2].equals("save"))
                            return Response.json(200, helperRuntime != null
                                    ? helperRuntime.saveSource(id, body.getString("path"), body.getString("content"))
                                    : helpers.writeSource(id, body.getString("path"), body.getString("content")));
                    }
                    if (parts.length == 2 && parts[1].equals("test-report") && method.equals("GET")) {
                        // The result is discarded. Only its exceptions matter here, and they
                        // surface as a 400 before any report is built.
                        helpers.get(id);
                        return Response.json(200, helperRuntime == null
                                ? new JSONObject().put("state", "unsupported").put("passed", false)
                                : helperRuntime.report(id));
                    }
                    if (parts.length == 2 && parts[1].equals("runtime")) {
                        helpers.get(id);
                        // Without a runtime this answers 200 for any method, so a client can show
                        // "unsupported" rather than an error.
                        if (helperRuntime == null) return Response.json(200, new JSONObject().put("available", false)
                                .put("state", "unsupported").put("detail", "手机离线编译和运行请使用 Android 版 AutoGG")
                                .put("log", ""));
                        if (method.equals("GET")) return Response.json(200, helperRuntime.status(id));
                        if (method.equals("POST")) {
                            String action = body.getString("action");
                            // "stop" is the only action handled directly; every other action
                            // string is passed to submit unchanged.
                            if (action.equals("stop")) return Response.json(200, helperRuntime.stop(id));
                            return Response.json(200, helperRuntime.submit(id, action,
                                    body.optString("driver", "auto"), body.optBoolean("touch", true)));
                        }
                    }
                    if (parts.length == 2 && parts[1].equals("update") && method.equals("POST"))
                        return Response.json(200, helpers.update(id, body.getJSONArray("completed"),
                                body.optString("notes", "")));
                    if (parts.length == 2 && parts[1].equals("export") && method.equals("GET"))
                        return new Response(200, helpers.export(id), "application/zip",
                                Collections.singletonMap("Content-Disposition",
                                "attachment; filename=\"" + id + ".zip\""));
                }
                return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            } catch (Exception error) {
                return Response.json(400, new JSONObject().put("detail", error.getMessage()));
            }
        }
        if (route.equals("/api/apk") || route.startsWith("/api/apk/")) {
            if (apks == null) return Response.json(503, new JSONObject().put("detail", "安装包工具未初始化"));
            try {
                if (route.equals("/api/apk") && method.equals("GET"))
                    return Response.json(200, apks.sessions());
                if (route.equals("/api/apk/apps") && method.equals("POST")) {
                    requirePhone();
                    return Response.json(200, new JSONObject().put("apps", phone.listApps()));
                }
                if (route.equals("/api/apk/extract") && method.equals("POST"))
                    return Response.json(200, apks.extract(body.getString("package"), body.optBoolean("persist", false)));
                if (route.startsWith("/api/apk/")) {
                    String[] parts = route.substring("/api/apk/".length()).split("/", -1);
                    String id = parts[0];
                    if (parts.length == 1 && method.equals("DELETE")) return Response.json(200, apks.remove(id));
                    if (parts.length == 2 && method.equals("POST")) {
                        // Defaults to split 0 when the body has no split field.
                        int split = body.optInt("split", 0);
                        if (parts[1].equals("manifest")) return Response.json(200, apks.manifest(id, split));
                        if (parts[1].equals("entries")) return Response.json(200, apks.entries(id, split,
                                body.optString("contains", ""), body.optInt("offset", 0), Math.min(body.optInt("limit", 100), 500)));
                        if (parts[1].equals("read")) return Response.json(200, apks.readEntry(id, split,
                                body.getString("entry"), body.optInt("start_line", 1), body.optInt("max_lines", 100)));
                        if (parts[1].equals("export")) return Response.json(200, apks.exportEntry(id, split, body.getString("entry")));
                    }
                }
                return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            } catch (Exception error) {
                return Response.json(400, new JSONObject().put("detail", error.getMessage()));
            }
        }
        // A bare prefix test, so paths such as "/api/updates" also land here and get 405.
        if (route.startsWith("/api/update")) {
            if (updater == null) return Response.json(503, new JSONObject().put("detail", "更新组件未初始化"));
            try {
                if (route.equals("/api/update/status") && method.equals("GET"))
                    return Response.json(200, updater.snapshot());
                // Each start call is followed by an immediate snapshot, which shows the state
                // right after starting, not the outcome.
                if (route.equals("/api/update/check") && method.equals("POST")) {
                    updater.startCheck();
                    return Response.json(200, updater.snapshot());
                }
                if (route.equals("/api/update/download") && method.equals("POST")) {
                    updater.startDownload();
                    return Response.json(200, updater.snapshot());
                }
                if (route.equals("/api/update/install") && method.equals("POST")) {
                    updater.startInstall();
                    return Response.json(200, updater.snapshot());
                }
                if (route.equals("/api/update/cancel") && method.equals("POST")) {
                    updater.cancel();
                    return Response.json(200, updater.snapshot());
                }
                return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
            } catch (Exception error) {
                return Response.json(400, new JSONObject().put("detail", error.getMessage()));
            }
        }
        JSONObject ai = config.get().getJSONObject("ai");
        switch (route) {
            case "/api/version": {
                String key = AiKeys.resolve(ai);
                JSONObject info = new JSONObject();
                // The fixed version string is used only when no updater is set.
                info.put("version", updater != null ? updater.currentVersion : "0.2.52");
                info.put("platform", "android");
                // Counts as configured only when both a key and a model name are present.
                info.put("ai_configured", !key.isEmpty() && ai.optString("model").length() > 0);
                info.put("ai_model", ai.optString("model"));
                return Response.json(200, info);
            }
            case "/api/config":
                // Any method other than GET is treated as a write.
                if (method.equals("GET")) return Response.json(200, maskConfig(config.get()));
                // The memory backend is switched on the engine before saving. If switching throws,
                // config.set is never reached and nothing is saved.
                if (body.has("memory")) engine.configureMemory(body.getJSONObject("memory").getString("backend"));
                config.set(body);
                return Response.json(200, maskConfig(config.get()));
            case "/api/memory": {
                if (method.equals("GET")) return Response.json(200, engine.status());
                if (!method.equals("POST")) return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
                String backend = body.getString("backend");
                JSONObject status = engine.configureMemory(backend);
                // Persists only the backend, and only after the engine accepted it.
                config.set(new JSONObject().put("memory", new JSONObject().put("backend", backend)));
                return Response.json(200, status);
            }
            case "/api/status":
                JSONObject status = engine.status();
                status.put("frozen", engine.listFrozen());
                return Response.json(200, status);
            case "/api/processes": {
                JSONArray processes = engine.listProcesses();
                // Rebuilt on every listing, mapping pid to process name. /api/process-icon
                // resolves pids only through this map, so it knows only processes from the latest
                // listing. Between clear and refill, icon lookups may get 404.
                procNames.clear();
                for (int i = 0; i < processes.length(); i++) {
                    JSONObject process = processes.optJSONObject(i);
                    if (process == null) continue;
                    String name = process.optString("name");
                    procNames.put(String.valueOf(process.optLong("pid")), name);
                    if (icons != null) {
                        String label = icons.labelForProcess(name);
                        // The label is added only when the provider knows one, so clients must
                        // tolerate a missing field.
                        if (label != null) process.put("label", label);
                    }
                }
                return Response.json(200, new JSONObject().put("processes", processes));
            }
            default:
                if (route.startsWith("/api/app-icon/")) {
                    // The package name is percent-decoded. The one-day cache header assumes icons
                    // for a name rarely change.
                    String pkg = decoded(route.substring("/api/app-icon/".length()));
                    byte[] png = icons == null ? null : icons.iconForProcess(pkg);
                    if (png == null || png.length == 0) return Response.json(404, new JSONObject().put("detail", "无图标"));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "max-age=86400");
                    return new Response(200, png, "image/png", headers);
                }
                // Other unmatched routes break out and fall through to the second switch.
                if (!route.startsWith("/api/process-icon/")) break;
                // The pid string is used as given, without decoding, to match the keys written by
                // /api/processes.
                String id = route.substring("/api/process-icon/".length());
                String processName = procNames.get(id);
                byte[] icon = icons == null || processName == null ? null : icons.iconForProcess(processName);
                if (icon == null || icon.length == 0) return Response.json(404, new JSONObject().put("detail", "无图标"));
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "max-age=86400");
                return new Response(200, icon, "image/png", headers);
        }
        switch (route) {
            case "/api/attach":
                return Response.json(200, engine.attach(body.getLong("pid")));
            case "/api/detach":
                return Response.json(200, engine.detach());
            case "/api/phone/info":
                requirePhone();
                return Response.json(200, phone.info());
            case "/api/phone/screenshot":
                requirePhone();
                return Response.json(200, phone.screenshot(false));
            case "/api/phone/shot.jpg": {
                requirePhone();
                byte[] bytes = phone.previewBytes();
                if (bytes == null) return Response.json(404, new JSONObject().put("detail", "还没有截图"));
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                return new Response(200, bytes, "image/jpeg", headers);
            }
            case "/api/phone/action": {
                requirePhone();
                String action = body.getString("action");
                if (action.equals("tap") || action.equals("long_press")) return Response.json(200, phone.tap(
                        body.getInt("x"), body.getInt("y"), action.equals("long_press"),
                        body.has("hold_ms") ? body.getInt("hold_ms") : null));
                if (action.equals("swipe")) return Response.json(200, phone.swipe(body.getInt("from_x"),
                        body.getInt("from_y"), body.getInt("to_x"), body.getInt("to_y"),
                        body.has("duration_ms") ? body.getInt("duration_ms") : null));
                if (action.equals("key")) return Response.json(200, phone.pressKey(body.getString("key")));
                throw new Exception("未知手动操作 " + action + "(可用 tap/long_press/swipe/key)");
            }
            case "/api/ai/control": {
                String action = body.optString("action");
                if (!action.equals("pause") && !action.equals("resume") && !action.equals("cancel")) {
                    return Response.json(400, new JSONObject().put("detail", "未知 AI 控制动作"));
                }
                // A missing or unknown id is reported as active=false with 200, not as an error,
                // so a finished run can be polled harmlessly.
                AiRunControl control = aiRuns.get(body.optString("id"));
                if (control == null) return Response.json(200, new JSONObject().put("active", false));
                if (action.equals("cancel")) control.cancel();
                else control.setPaused(action.equals("pause"));
                // active reflects the state after the action, so it is false right after a cancel.
                return Response.json(200, new JSONObject().put("active", !control.isCancelled())
                        .put("paused", control.isPaused()));
            }
            case "/api/ai/answer": {
                if (!method.equals("POST")) return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
                AiRunControl control = aiRuns.get(body.optString("id"));
                if (control == null) return Response.json(409, new JSONObject().put("detail", "AI 请求已结束"));
                try {
                    Object value = body.opt("answer");
                    // Only a JSON string is accepted. Numbers, booleans and objects are rejected
                    // as 400, not converted to text.
                    if (!(value instanceof String)) {
                        throw new IllegalArgumentException("回答需为非空文本");
                    }
                    control.answerQuestion(
                            body.optString("question_id"),
                            (String) value);
                    return Response.json(200, new JSONObject().put("accepted", true));
                } catch (IllegalArgumentException error) {
                    return Response.json(400, new JSONObject().put("detail", error.getMessage()));
                } catch (IllegalStateException error) {
                    return Response.json(409, new JSONObject().put("detail", error.getMessage()));
                }
            }
            case "/api/ai/question": {
                if (!method.equals("POST")) return Response.json(405, new JSONObject().put("detail", "Method not allowed"));
                AiRunControl control = aiRuns.get(body.optString("id"));
                Object pending = control == null ? null : control.pendingQuestion();
                return Response.json(200, new JSONObject()
                        .put("active", control != null && !control.isCancelled())
                        .put("question", pending == null ? JSONObject.NULL : pending));
            }
            case "/api/ai/test": {
                String key = AiKeys.resolve(ai);
                if (key.isEmpty()) throw new Exception("未配置 API Key");
                JSONObject payload = new JSONObject()
                    .put("model", ai.optString("model", "deepseek-flash"))
                    .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", "回复:OK")))
                    .put("max_tokens", 512);
                AiAgent.appendThinking(payload, ai.optString("thinking", "auto"));
                String base = ai.optString("base_url", "https://api.deepseek.com").replaceAll("/+$", "");
                // 60000 ms timeout for the single probe request.
                String response = AiAgent.httpPost(base + "/chat/completions", key, payload, 60000);
                JSONArray choices = new JSONObject(response).getJSONArray("choices");
                // Reads only the first choice. A missing content field gives an empty reply
                // instead of failing.
                String reply = choices.getJSONObject(0).getJSONObject("message").optString("content", "");
                return Response.json(200, new JSONObject().put("ok", true).put("reply", reply.trim()));
            }
            case "/api/ai/chat": {
                String key = AiKeys.resolve(ai);
                // The key is checked before registerChat, so a failed check leaves no entry in
                // aiRuns.
                if (key.isEmpty()) throw new Exception("尚未配置 API Key:请在「设置 → AI 助手」填写 DeepSeek API Key");
                applyAiFlags(ai);
                String requestId = body.optString("request_id", "");
                // A duplicate request_id throws here, outside the try, so the existing run's entry
                // is not released by this request.
                AiRunControl control = registerChat(requestId);
                try {
                    JSONArray preparedHistory = attachmentHistory(body.getJSONArray("messages"));
                    return Response.json(200, agent.runAgent(preparedHistory,
                        ai.optString("base_url", "https://api.deepseek.com"), key,
                        ai.optString("model", "deepseek-flash"), ai.optDouble("temperature", 0.6),
                        ai.optString("thinking", "auto"), null, control));
                } finally {
                    // Runs on success and failure alike; it cancels the control and frees the id
                    // for reuse.
                    releaseChat(requestId, control);
                }
            }
            case "/api/filter":
                return Response.json(200, engine.filterChange(body.getString("kind")));
            case "/api/read":
                return Response.json(200, engine.readValue(body.getString("address"), body.optString("type", "i32")));
            case "/api/write":
                return Response.json(200, engine.writeValue(body.getString("address"), body.getString("value"), body.optString("type", "i32")));
            case "/api/freeze":
                // An absent value or type is passed as null, not as a default.
                return Response.json(200, engine.freeze(strings(body.getJSONArray("addresses")), body.has("value") ? body.optString("value") : null, body.has("type") ? body.optString("type") : null));
            case "/api/unfreeze":
                List<String> addresses = strings(body.getJSONArray("addresses"));
                // An empty address array is passed on as null, not as an empty list.
                return Response.json(200, engine.unfreeze(addresses.isEmpty() ? null : addresses));
            case "/api/frozen":
                return Response.json(200, new JSONObject().put("frozen", engine.listFrozen()));
            case "/api/search":
                return Response.json(200, engine.searchExact(body.getString("value"), body.optString("type", "i32"), body.optBoolean("aligned", true)));
            case "/api/edit_all":
                return Response.json(200, engine.editAll(body.getString("value")));
            case "/api/results": {
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int max = Integer.parseInt(query.getOrDefault("limit", "50"));
                // offset is floored at 0 and limit clamped to 1..200: limit=1000 becomes 200,
                // limit=0 becomes 1. A non-numeric value throws before this point.
                return Response.json(200, engine.listResults(Math.max(offset, 0), Math.min(Math.max(max, 1), 200)));
            }
            case "/api/results/remove":
                return Response.json(200, engine.removeResults(strings(body.getJSONArray("addresses"))));
            case "/api/results/clear":
                return Response.json(200, engine.clearResults());
            case "/api/unknown":
                return Response.json(200, engine.searchUnknown(body.optString("type", "i32"), body.optBoolean("aligned", true)));
            case "/api/refine":
                // Unlike /api/search, an absent type is passed as null instead of defaulting to
                // "i32".
                return Response.json(200, engine.refineExact(body.getString("value"), body.has("type") ? body.optString("type") : null));
            default:
                return Response.json(404, new JSONObject().put("detail", "Not found: " + route));
        }
    }

    /**
     * Prepares attachments in the history; histories with attachments are rejected
     * when no attachment store is configured.
     */
    private JSONArray attachmentHistory(JSONArray history) throws Exception {
        if (attachments != null) return attachments.prepare(history);
        for (int i = 0; i < history.length(); i++) {
            if (history.getJSONObject(i).has("attachments")) {
                throw new Exception("附件存储未初始化");
            }
        }
        return history;
    }

    /** Streams one AI request through the same agent loop used by /api/ai/chat. */
    public void chatStream(JSONArray messages, Emitter emitter) throws Exception {
        chatStream(messages, emitter, null);
    }

    /**
     * A missing key is reported as a single terminal "done" event carrying an error, not as an
     * exception, so the stream consumer still sees an end. control may be null.
     */
    public void chatStream(JSONArray messages, Emitter emitter, AiRunControl control)
            throws Exception {
        JSONObject ai = config.get().getJSONObject("ai");
        String key = AiKeys.resolve(ai);
        if (key.isEmpty()) {
            emitter.send(new JSONObject().put("type", "done").put("content", "")
                    .put("steps", new JSONArray()).put("parts", new JSONArray())
                    .put("error", "尚未配置 API Key:请在「设置 → AI 助手」填写 DeepSeek API Key"));
            return;
        }
        applyAiFlags(ai);
        JSONArray preparedMessages = attachmentHistory(messages);
        agent.runAgent(preparedMessages, ai.optString("base_url", "https://api.deepseek.com"),
                key, ai.optString("model", "deepseek-flash"),
                ai.optDouble("temperature", 0.6), ai.optString("thinking", "auto"),
                emitter::send, control);
    }

    /**
     * Returns only the ai and memory sections, as copies made by a string round trip, so masking
     * never touches the stored config.
     */
    private static JSONObject maskConfig(JSONObject source) {
        JSONObject ai = new JSONObject(source.getJSONObject("ai").toString());
        String key = ai.optString("api_key", "");
        String envKey = System.getenv("DEEPSEEK_API_KEY");
        // Also true when only the environment variable holds a key, even though the stored key is
        // empty.
        ai.put("api_key_set", !key.isEmpty() || (envKey != null && !envKey.isEmpty()));
        String mask = "";
        // Shows only the last four characters, so "abcdefgh" becomes "••••efgh". Keys of one to
        // three characters show just the dots, and an empty key stays empty.
        if (key.length() >= 4) mask = "••••" + key.substring(key.length() - 4);
        else if (!key.isEmpty()) mask = "••••";
        ai.put("api_key", mask);
        JSONObject result = new JSONObject().put("ai", ai);
        if (source.has("memory")) result.put("memory", new JSONObject(source.getJSONObject("memory").toString()));
        return result;
    }

    /**
     * A null array gives an empty list, not an exception.
     */
    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    /**
     * Null when the body or the field is absent. A present but non-numeric value yields 0 via
     * optInt.
     */
    private static Integer intField(JSONObject body, String name) {
        return body != null && body.has(name) ? body.optInt(name) : null;
    }

    /**
     * Form-style decoding, so "a%20b+c" becomes "a b c". A malformed escape returns the input
     * unchanged instead of failing.
     */
    private static String decoded(String value) {
        if (value == null) return null;
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }
}

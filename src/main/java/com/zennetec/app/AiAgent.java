package com.zennetec.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bare declaration until the agent issue lands. */
public class AiAgent {
    public interface StreamSink { void accept(JSONObject event) throws Exception; }
    public Skills skills;
    public CaptureController capture;
    public HelperRuntime helperRuntime;
    public HelperProjects helpers;
    public ApkStore apks;
    public McpManager mcp;
    public String permission = "auto";
    public boolean phoneTools = true, vision = true, captureTools = true;
    public int contextK = 1000;

    public AiAgent(Engine engine, PhoneController phone, SystemTools system) {}
    public static void appendThinking(JSONObject payload, String thinking) { throw new UnsupportedOperationException("not yet"); }
    public static String httpPost(String url, String key, JSONObject payload, int timeoutMs) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject runAgent(JSONArray history, String baseUrl, String key, String model, double temperature,
                               String thinking, StreamSink sink, AiRunControl control) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONArray toolsFor() { throw new UnsupportedOperationException("not yet"); }
    public JSONObject executeMcpTool(String name, JSONObject args, String runtimePermission) { throw new UnsupportedOperationException("not yet"); }
}

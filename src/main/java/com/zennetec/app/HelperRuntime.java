package com.zennetec.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bare declaration until the helper runtime issue lands. */
public class HelperRuntime {
    public static final JSONArray TOOLS = new JSONArray();
    public static boolean handles(String name) { return false; }
    public HelperRuntime(HelperProjects projects, SuShell su) {}
    public JSONObject execute(String name, JSONObject args, AiAgent.StreamSink progress) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject status(String id) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject submit(String id, String action, String driver, boolean touch) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject stop(String id) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject report(String id) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject saveSource(String id, String path, String content) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject deleteProject(String id) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public void assertEditable(String id) throws Exception { throw new UnsupportedOperationException("not yet"); }
}

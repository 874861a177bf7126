package com.zennetec.app;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bare declaration until the skills issue lands. */
public class Skills {
    public static final JSONArray TOOLS = new JSONArray();
    public static boolean handles(String name) { return false; }
    public Skills(File builtin, File user, File workspace, ConfigStore config) {}
    public JSONObject execute(String name, JSONObject args) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public String enabledSummary() { return ""; }
    public JSONObject list() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject save(String name, String content) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject importFrom(String path) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject read(String name, String file, Integer startLine, Integer maxLines) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject setEnabled(String name, boolean enabled) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject delete(String name) throws Exception { throw new UnsupportedOperationException("not yet"); }
}

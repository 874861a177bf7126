package com.zennetec.app;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bare declaration until the APK issue lands. */
public class ApkStore {
    public static final JSONArray TOOLS = new JSONArray();
    public static boolean handles(String name) { return false; }
    public ApkStore(SuShell su, File dir, File workspace) {}
    public JSONObject execute(String name, JSONObject args) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject sessions() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject extract(String pkg, boolean persist) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject remove(String id) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject manifest(String id, int split) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject entries(String id, int split, String contains, int offset, int limit) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject readEntry(String id, int split, String entry, int startLine, int maxLines) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject exportEntry(String id, int split, String entry) throws Exception { throw new UnsupportedOperationException("not yet"); }
}

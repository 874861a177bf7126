package com.zennetec.app;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bare declaration until the capture issue lands. */
public class CaptureController {
    public static final JSONArray TOOLS = new JSONArray();
    public static boolean handles(String name) { return false; }
    public CaptureController(SuShell su, File dir, File workspace) {}
    public JSONObject execute(String name, JSONObject args) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject info() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject status() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject start(String iface, String filter, Integer maxPackets, Integer maxSeconds) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject stop() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject read(Integer id, String mode, String contains, Integer offset, Integer maxLines) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject flows(Integer id, Integer top) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject clear(Integer id, boolean stopAll) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public byte[] pcapBytes(int id) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public String pcapName(int id) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject caStatus() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject caInstall(String path) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject caUninstall() throws Exception { throw new UnsupportedOperationException("not yet"); }
}

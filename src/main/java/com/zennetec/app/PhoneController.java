package com.zennetec.app;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bare declaration until the phone issue lands. */
public class PhoneController {
    public static final JSONArray TOOLS = new JSONArray();
    public static boolean handles(String name) { return false; }
    public PhoneController(SuShell su, File dir) {}
    public JSONObject execute(String name, JSONObject args) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONArray listApps() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject info() throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject screenshot(boolean forModel) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public byte[] previewBytes() { throw new UnsupportedOperationException("not yet"); }
    public JSONObject tap(int x, int y, boolean longPress, Integer holdMs) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject swipe(int fromX, int fromY, int toX, int toY, Integer durationMs) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public JSONObject pressKey(String key) throws Exception { throw new UnsupportedOperationException("not yet"); }
}

package com.zennetec.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Settings kept in one JSON file. get() hands out the live object; set() merges the given top-level
 * sections key by key and saves at once.
 */
public final class ConfigStore {
    private final File file;
    private final JSONObject data;

    public ConfigStore(File file) {
        this.file = file;
        JSONObject loaded = new JSONObject();
        try { if (file.isFile()) loaded = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); }
        catch (Exception ignored) {}
        data = defaults();
        merge(loaded);
    }

    public static JSONObject defaults() {
        return new JSONObject()
            .put("ai", new JSONObject().put("model", "deepseek-flash").put("base_url", "https://api.deepseek.com")
                .put("api_key", "").put("permission", "auto").put("thinking", "auto").put("temperature", 0.6)
                .put("phone_tools", true).put("vision", true).put("capture_tools", true).put("context_k", 1000)
                .put("auto_answer_default", false))
            .put("memory", new JSONObject().put("backend", "auto"))
            .put("mcp", McpManager.defaults());
    }

    public synchronized JSONObject get() { return data; }

    public synchronized void set(JSONObject changes) {
        merge(changes);
        try { save(); } catch (IOException e) { throw new IllegalStateException("无法保存设置: " + e.getMessage(), e); }
    }

    private void merge(JSONObject changes) {
        for (String section : changes.keySet()) {
            Object value = changes.get(section);
            JSONObject current = data.optJSONObject(section);
            if (!(value instanceof JSONObject) || current == null) { data.put(section, value); continue; }
            JSONObject update = (JSONObject) value;
            for (String key : update.keySet()) {
                // The page posts back the masked key it was shown; that must not replace the real one.
                if (section.equals("ai") && key.equals("api_key") && update.optString(key).startsWith("••••")) continue;
                current.put(key, update.get(key));
            }
        }
    }

    private void save() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建目录 " + parent);
        File staged = new File(parent, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(staged)) { out.write(data.toString(2).getBytes(StandardCharsets.UTF_8)); }
        if (!staged.renameTo(file)) throw new IOException("无法写入 " + file);
    }
}

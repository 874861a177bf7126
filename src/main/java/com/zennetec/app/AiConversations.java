/*
 * Persists chat conversations as one JSON file per 32-hex id under a root folder and builds the
 * summaries used for listing. save checks the messages, derives a title, keeps the first creation
 * time and writes through a temp file and rename, moving the old file to .bak when the rename
 * cannot replace it. path restores that .bak whenever the main file is missing, so get, list and
 * delete all see the recovered state. Every public method is synchronized on the instance, so
 * calls through one object do not interleave.
 */
package com.zennetec.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiConversations {
    private final File root;
    public AiConversations(File root) { this.root = root; }
    /**
     * Renames a leftover .bak into place when the .json is absent, the state save leaves if it
     * stops after moving the old file aside.
     */
    private File path(String id) throws IOException {
        if (id == null || !id.matches("[a-f0-9]{32}")) throw new IOException("无效对话编号");
        final File file = new File(root, id + ".json"), backup = new File(root, id + ".bak");
        if (!file.exists() && backup.exists() && !backup.renameTo(file)) throw new IOException("对话恢复失败");
        return file;
    }
    /**
     * Reads the whole file with no size limit; a missing file surfaces as FileNotFoundException
     * from the stream.
     */
    public synchronized JSONObject get(String id) throws IOException {
        try (InputStream in = new FileInputStream(path(id)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] block = new byte[8192]; int read; while ((read = in.read(block)) != -1) out.write(block, 0, read);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }
    /**
     * Copies the listing fields, throwing if any is absent, and adds helper_project_ids: sorted,
     * de-duplicated ids from each message's helper_project, its steps and its step-type parts.
     */
    private static JSONObject summary(JSONObject conversation) {
        final JSONObject out = new JSONObject(); for (String key : Arrays.asList("id","title","created_at","updated_at","message_count","running")) out.put(key, conversation.get(key));
        final TreeSet<String> ids = new TreeSet<>(); final JSONArray messages = conversation.getJSONArray("messages");
        for (int mi = 0; mi < messages.length(); mi++) {
            final JSONObject message = messages.getJSONObject(mi), project = message.optJSONObject("helper_project");
            if (project != null) addProjectId(ids, project.optString("id"));
            final JSONArray steps = message.optJSONArray("steps"), parts = message.optJSONArray("parts");
            if (steps != null) for (int si = 0; si < steps.length(); si++) addStepProject(ids, steps.optJSONObject(si));
            if (parts != null) for (int pi = 0; pi < parts.length(); pi++) { final JSONObject part = parts.optJSONObject(pi); if (part != null && part.optString("type").equals("step")) addStepProject(ids, part.optJSONObject("step")); }
        }
        out.put("helper_project_ids", new JSONArray(ids)); return out;
    }

    /**
     * Anything but 32 lowercase hex digits, including the empty string optString gives for missing
     * keys, is skipped.
     */
    private static void addProjectId(Set<String> ids, String id) { if (id.matches("[a-f0-9]{32}")) ids.add(id); }
    private static void addStepProject(Set<String> ids, JSONObject step) {
        // Only steps whose tool name contains helper or is accepted by SystemTools.handles
        // contribute ids, from args.project_id, result.id and result.project_id.
        if (step == null || (!step.optString("tool").contains("helper") && !SystemTools.handles(step.optString("tool")))) return;
        JSONObject args = step.optJSONObject("args"), result = step.optJSONObject("result");
        if (args != null) addProjectId(ids, args.optString("project_id"));
        if (result != null) { addProjectId(ids, result.optString("id")); addProjectId(ids, result.optString("project_id")); }
    }

    public synchronized JSONObject list() {
        final List<JSONObject> rows = new ArrayList<>(); final File[] files = root.listFiles(); final Set<String> ids = new HashSet<>();
        // Ids come from both .json and .bak names, so a conversation left only as a backup still
        // appears; get restores it through path.
        if (files != null) for (File file : files) if (file.getName().matches("[a-f0-9]{32}\\.(json|bak)")) ids.add(file.getName().substring(0, 32));
        // Conversations that fail to read or lack a summary field are left out of the listing
        // without an error.
        for (String id : ids) try { rows.add(summary(get(id))); } catch (Exception ignored) { }
        // Newest updated_at first; equal timestamps fall back to id in descending order, so the
        // order stays the same between calls.
        rows.sort((a, b) -> { int cmp = Long.compare(b.getLong("updated_at"), a.getLong("updated_at")); return cmp == 0 ? b.getString("id").compareTo(a.getString("id")) : cmp; });
        return new JSONObject().put("conversations", new JSONArray(rows));
    }
    public synchronized JSONObject save(String id, JSONObject req) throws IOException {
        final File file = path(id); final JSONArray messages = req.getJSONArray("messages"); if (messages.length() == 0) throw new IOException("对话消息格式错误");
        // Every message must be user or assistant with string content; the first user message
        // supplies the title text.
        String firstText = null; for (int i = 0; i < messages.length(); i++) { final JSONObject message = messages.getJSONObject(i); final String role = message.optString("role"); if ((!role.equals("user") && !role.equals("assistant")) || !(message.opt("content") instanceof String)) throw new IOException("对话消息格式错误"); if (firstText == null && role.equals("user")) firstText = message.getString("content"); }
        // Whitespace runs collapse to one space, e.g. "  fix\n\n the build " becomes "fix the
        // build"; blank or missing text gives the default title and longer text is cut to 60
        // characters.
        String title = firstText == null ? "新对话" : firstText.trim().replaceAll("\\s+", " "); if (title.isEmpty()) title = "新对话"; if (title.length() > 60) title = title.substring(0, 60);
        // created_at is read back from the existing file so it survives re-saves; running is false
        // when the request omits it.
        final long now = System.currentTimeMillis(); final JSONObject conversation = new JSONObject().put("id", id).put("title", title).put("created_at", file.exists() ? get(id).getLong("created_at") : now).put("updated_at", now).put("message_count", messages.length()).put("running", req.optBoolean("running", false)).put("messages", messages);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建对话目录");
        final File temp = new File(root, id + ".tmp"), backup = new File(root, id + ".bak");
        // The temp file is synced to disk before the rename, so the .json is replaced only by
        // fully written content.
        try { try (FileOutputStream out = new FileOutputStream(temp)) { out.write(conversation.toString().getBytes(StandardCharsets.UTF_8)); out.getFD().sync(); }
            // when rename cannot overwrite, move the old file aside as a backup first
            if (!temp.renameTo(file)) { if (backup.exists() && !backup.delete()) throw new IOException("无法保存对话"); if (!file.renameTo(backup)) throw new IOException("无法保存对话"); if (!temp.renameTo(file)) { backup.renameTo(file); throw new IOException("无法保存对话"); } }
            // The backup goes only once the new file is in place; a .bak left behind is used by
            // path only when the .json is missing.
            if (backup.exists()) backup.delete();
        } finally { if (temp.exists()) temp.delete(); }
        return summary(conversation);
    }
    /**
     * Deletes the backup before the main file, since the reverse order would let path restore the
     * .bak on the next access.
     */
    public synchronized JSONObject delete(String id) throws IOException { final File file = path(id); if (!file.isFile()) throw new FileNotFoundException("对话不存在"); final File backup = new File(root, id + ".bak"); if (backup.exists() && !backup.delete()) throw new IOException("无法删除对话备份"); if (!file.delete()) throw new IOException("无法删除对话"); return new JSONObject().put("deleted", true); }
}

package com.zennetec.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Skill library: each skill is a folder holding a SKILL.md, in the built-in folder or the user's
 * folder (a user skill hides a built-in of the same name). SKILL.md opens with a front-matter block
 * ("---", "name: ...", "description: ...", "---"); without one the first text line is the
 * description. Disabled skill names are kept in config as {"skills":{"disabled":[...]}}; the agent
 * is offered enabled skills only.
 */
public final class Skills {
    public static final JSONArray TOOLS = new JSONArray("""
[
 {"type":"function","function":{"name":"list_skills","description":"列出已启用的技能，返回名称、描述、来源（builtin/user）和技能目录内的文件。","parameters":{"type":"object","properties":{},"required":[]}}},
 {"type":"function","function":{"name":"read_skill","description":"按行读取已启用技能的 UTF-8 文件，默认读取 SKILL.md；默认从第1行读取200行，单次最多64KB。使用技能前先读取其 SKILL.md 并按说明操作。","parameters":{"type":"object","properties":{"name":{"type":"string","description":"技能名称"},"path":{"type":"string","description":"技能目录内的相对路径，禁止越界；默认 SKILL.md"},"start_line":{"type":"integer"},"max_lines":{"type":"integer"}},"required":["name"]}}}
]""");
    private static final String MAIN = "SKILL.md";
    private final File builtin, user, workspace; private final ConfigStore config;
    public Skills(File builtin, File user, File workspace, ConfigStore config) { this.builtin = builtin; this.user = user; this.workspace = workspace; this.config = config; }
    public static boolean handles(String name) { return name.equals("list_skills") || name.equals("read_skill"); }

    public JSONObject execute(String name, JSONObject args) throws Exception {
        if (name.equals("list_skills")) {
            JSONArray all = list().getJSONArray("skills"), on = new JSONArray();
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getBoolean("enabled")) on.put(all.get(i));
            return new JSONObject().put("skills", on);
        }
        if (!name.equals("read_skill")) throw new IllegalArgumentException("未知技能工具: " + name);
        String skill = args.getString("name");
        if (disabled().contains(skill)) throw new IOException("技能已停用: " + skill);
        return read(skill, args.isNull("path") ? null : args.optString("path"),
                args.isNull("start_line") ? null : args.getInt("start_line"), args.isNull("max_lines") ? null : args.getInt("max_lines"));
    }

    /** Text for the agent's system prompt; "" when no skill is enabled or the folders can't be read. */
    public String enabledSummary() {
        StringBuilder s = new StringBuilder();
        try { JSONArray a = execute("list_skills", new JSONObject()).getJSONArray("skills");
            for (int i = 0; i < a.length(); i++) s.append("\n- ").append(a.getJSONObject(i).getString("name")).append(": ").append(a.getJSONObject(i).getString("description")); }
        catch (Exception e) { return ""; }
        return s.length() == 0 ? "" : "已启用的技能（任务与技能相关时，先用 read_skill 读取其 SKILL.md，再按说明操作）：" + s;
    }

    public synchronized JSONObject list() throws Exception {
        List<String> off = disabled(); JSONArray out = new JSONArray();
        for (File root : Arrays.asList(user, builtin)) {
            File[] dirs = root.listFiles(); if (dirs == null) continue; Arrays.sort(dirs, Comparator.comparing(File::getName));
            for (File dir : dirs) {
                String name = dir.getName();
                if (!valid(name) || !new File(dir, MAIN).isFile() || (root == builtin && new File(user, name).isDirectory())) continue;
                JSONArray files = new JSONArray(); Path base = dir.toPath();
                try (Stream<Path> walk = Files.walk(base)) { walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).map(p -> base.relativize(p).toString().replace('\\', '/')).sorted().limit(200).forEach(files::put); }
                out.put(new JSONObject().put("name", name).put("description", describe(text(new File(dir, MAIN))))
                        .put("source", root == user ? "user" : "builtin").put("enabled", !off.contains(name)).put("files", files));
            }
        }
        return new JSONObject().put("skills", out);
    }

    public synchronized JSONObject save(String name, String content) throws Exception {
        check(name); byte[] data = content.getBytes(StandardCharsets.UTF_8);
        if (data.length > SystemTools.FILE_LIMIT) throw new IOException("文件超过4MB");
        File dir = new File(user, name); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建技能目录");
        Files.write(new File(dir, MAIN).toPath(), data);
        return new JSONObject().put("saved", true).put("name", name);
    }

    /**
     * Copies a skill folder, or a lone SKILL.md, from a relative path inside the workspace into the
     * user folder, replacing a user skill of the same name. The name comes from the front matter,
     * else from the folder. Links inside the folder are not copied.
     */
    public synchronized JSONObject importFrom(String path) throws Exception {
        File ws = workspace.getCanonicalFile(), source = inside(ws, path);
        File main = source.isDirectory() ? new File(source, MAIN) : source;
        if (!main.getName().equals(MAIN) || !main.isFile()) throw new FileNotFoundException("未找到 " + MAIN);
        String name = field(text(main), "name"); if (name.isEmpty()) name = main.getParentFile().getName(); check(name);
        File target = new File(user, name); remove(target); if (!target.mkdirs()) throw new IOException("无法创建技能目录");
        if (!source.isDirectory()) Files.copy(main.toPath(), new File(target, MAIN).toPath());
        else try (Stream<Path> walk = Files.walk(source.toPath())) {
            for (Path p : walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).collect(Collectors.toList())) {
                Path to = target.toPath().resolve(source.toPath().relativize(p)); Files.createDirectories(to.getParent()); Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return new JSONObject().put("imported", true).put("name", name);
    }

    /** Reads a file of the skill (default SKILL.md) by line window, as SystemTools read_file does. */
    public synchronized JSONObject read(String name, String file, Integer startLine, Integer maxLines) throws Exception {
        File dir = find(name).getCanonicalFile(); String rel = file == null || file.isEmpty() ? MAIN : file;
        int start = startLine == null ? 1 : startLine, max = maxLines == null ? 200 : maxLines;
        if (start < 1 || max < 1 || max > 2000) throw new IOException("start_line需>=1，max_lines需为1–2000");
        File target = inside(dir, rel); if (!target.isFile()) throw new FileNotFoundException("文件不存在: " + rel);
        String content = text(target); String[] lines = content.isEmpty() ? new String[0] : content.split("(?<=\\n)|(?<=\\r)(?!\\n)");
        StringBuilder out = new StringBuilder(); long end = start - 1L + max;
        for (int i = start - 1; i < Math.min(lines.length, end); i++) out.append(lines[i]);
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        String shown = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.IGNORE).decode(ByteBuffer.wrap(b, 0, Math.min(b.length, SystemTools.OUTPUT_LIMIT))).toString();
        return new JSONObject().put("name", name).put("path", rel).put("content", shown).put("start_line", start).put("total_lines", lines.length).put("truncated", b.length > SystemTools.OUTPUT_LIMIT || end < lines.length);
    }

    public synchronized JSONObject setEnabled(String name, boolean enabled) throws Exception {
        find(name); List<String> off = disabled(); off.remove(name); if (!enabled) off.add(name);
        config.set(new JSONObject().put("skills", new JSONObject().put("disabled", new JSONArray(off))));
        return new JSONObject().put("name", name).put("enabled", enabled);
    }

    public synchronized JSONObject delete(String name) throws Exception {
        File dir = find(name); if (!dir.getParentFile().equals(user)) throw new IOException("内置技能不可删除");
        remove(dir); return new JSONObject().put("deleted", true).put("name", name);
    }

    private static boolean valid(String name) { return name != null && name.matches("[A-Za-z0-9_-]{1,64}"); }
    private static void check(String name) throws IOException { if (!valid(name)) throw new IOException("技能名称只能包含字母、数字、_ 和 -，1–64 个字符"); }
    /** The user's folder first, then the built-in one. */
    private File find(String name) throws Exception {
        check(name);
        for (File root : Arrays.asList(user, builtin)) if (new File(new File(root, name), MAIN).isFile()) return new File(root, name);
        throw new FileNotFoundException("技能不存在: " + name);
    }
    private List<String> disabled() {
        JSONObject s = config.get().optJSONObject("skills"); JSONArray a = s == null ? null : s.optJSONArray("disabled");
        List<String> out = new ArrayList<>(); for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i)); return out;
    }
    /** The same rule as SystemTools' workspace paths: relative, no "..", canonically inside base. */
    private static File inside(File base, String relative) throws Exception {
        if (relative == null || relative.isEmpty() || relative.indexOf(0) >= 0) throw new IOException("路径需为非空文本");
        String s = relative.replace('\\', '/');
        if (new File(s).isAbsolute() || s.indexOf(':') >= 0 || Arrays.asList(s.split("/")).contains("..")) throw new IOException("只允许目录内的相对路径");
        File f = new File(base, s).getCanonicalFile();
        if (!f.equals(base) && !f.getPath().startsWith(base.getPath() + File.separator)) throw new IOException("路径越界");
        if (!f.exists()) throw new FileNotFoundException("路径不存在: " + relative);
        return f;
    }
    private static String text(File file) throws IOException {
        if (file.length() > SystemTools.FILE_LIMIT) throw new IOException("文件超过4MB");
        String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))).toString();
        if (s.indexOf(0) >= 0) throw new IOException("只支持UTF-8文本文件"); return s;
    }
    /** A front-matter value, or "" when the file has no front matter or no such key. */
    private static String field(String text, String key) {
        String[] lines = text.split("\\r?\\n");
        if (lines.length == 0 || !lines[0].trim().equals("---")) return "";
        for (int i = 1; i < lines.length && !lines[i].trim().equals("---"); i++)
            if (lines[i].startsWith(key + ":")) return lines[i].substring(key.length() + 1).trim().replaceAll("^([\"'])(.*)\\1$", "$2");
        return "";
    }
    private static String describe(String text) {
        String d = field(text, "description"); if (!d.isEmpty() || text.startsWith("---")) return d;
        for (String line : text.split("\\r?\\n")) { String t = line.replaceFirst("^#+", "").trim(); if (!t.isEmpty()) return t; }
        return "";
    }
    private static void remove(File file) throws IOException {
        if (!file.exists() && !Files.isSymbolicLink(file.toPath())) return;
        try (Stream<Path> walk = Files.walk(file.toPath())) { for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }
}

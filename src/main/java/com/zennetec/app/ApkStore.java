/*
 * Each extraction is a session: the package's install paths are looked up through root, each APK
 * is copied into a fresh folder, and the split list is recorded. Later calls find a session by its
 * id and a split by its index in that list, then open the APK as a zip to list, read or export
 * entries, or use apk-parser for the manifest and binary XML. The methods that list, create and
 * remove sessions are synchronized on the store; the reading methods are not.
 */
package com.zennetec.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installed packages' APKs copied out for inspection. A session is a folder holding the base APK,
 * its splits and session.json; kept sessions live under dir/sessions, temporary ones under
 * dir/temp, which is emptied when the store is created. The APKs are copied through su because
 * the app cannot read other apps' install folders itself.
 */
public class ApkStore {
    /**
     * These tools are offered by AiAgent when this store is set, and handles() names the same five
     * tools.
     */
    public static final JSONArray TOOLS = new JSONArray("""
[
 {"type":"function","function":{"name":"extract_apk","description":"通过 root 提取已安装应用的 APK（含所有分包）到一个会话，返回会话编号与分包列表（序号、文件名、大小）。persist=true 时会话在重启后保留，否则为临时会话。","parameters":{"type":"object","properties":{"package":{"type":"string","description":"应用包名，如 com.example.app"},"persist":{"type":"boolean","description":"是否长期保留，默认 false"}},"required":["package"]}}},
 {"type":"function","function":{"name":"list_apk_sessions","description":"列出已提取的 APK 会话：编号、包名、是否保留、创建时间与分包。","parameters":{"type":"object","properties":{},"required":[]}}},
 {"type":"function","function":{"name":"list_apk_entries","description":"列出 APK 分包内的文件条目（名称、大小），可按名称片段过滤并分页；total 为过滤后的总数。","parameters":{"type":"object","properties":{"session_id":{"type":"string","description":"extract_apk 返回的会话编号"},"split":{"type":"integer","description":"分包序号，默认0（base.apk）"},"contains":{"type":"string","description":"条目名称须包含的文本"},"offset":{"type":"integer","description":"默认0"},"limit":{"type":"integer","description":"默认100，最多500"}},"required":["session_id"]}}},
 {"type":"function","function":{"name":"read_apk_entry","description":"按行读取 APK 内的文本条目；AndroidManifest.xml 与 res/*.xml 等二进制 XML 自动解码为文本，其他二进制条目拒绝读取（可导出）。默认从第1行读取200行，最多2000行。","parameters":{"type":"object","properties":{"session_id":{"type":"string","description":"extract_apk 返回的会话编号"},"split":{"type":"integer","description":"分包序号，默认0（base.apk）"},"entry":{"type":"string","description":"条目完整名称，如 AndroidManifest.xml"},"start_line":{"type":"integer"},"max_lines":{"type":"integer"}},"required":["session_id","entry"]}}},
 {"type":"function","function":{"name":"export_apk_entry","description":"把 APK 内的条目原样导出到独立持久工作目录的 apk/<会话编号>/<分包名>/ 下，返回相对路径，可再用 list_files、read_file 或终端处理。","parameters":{"type":"object","properties":{"session_id":{"type":"string","description":"extract_apk 返回的会话编号"},"split":{"type":"integer","description":"分包序号，默认0（base.apk）"},"entry":{"type":"string","description":"条目完整名称"}},"required":["session_id","entry"]}}}
]""");
    /**
     * kept and temp are the two session roots; workspace is where exported entries are written.
     */
    private final SuShell su; private final File kept, temp, workspace;

    public static boolean handles(String name) { return Arrays.asList("extract_apk", "list_apk_sessions", "list_apk_entries", "read_apk_entry", "export_apk_entry").contains(name); }

    /**
     * The constructor empties temp but leaves the temp folder itself and the kept sessions in
     * place.
     */
    public ApkStore(SuShell su, File dir, File workspace) {
        this.su = su; this.kept = new File(dir, "sessions"); this.temp = new File(dir, "temp"); this.workspace = workspace;
        // Temporary sessions do not outlive the app run that made them.
        File[] old = temp.listFiles(); if (old != null) for (File f : old) delete(f);
    }

    /**
     * extract_apk and list_apk_sessions need no session. For the other tools, split defaults to 0
     * and limit is capped at 500; the lower bounds are checked by entries and readEntry.
     */
    public JSONObject execute(String name, JSONObject args) throws Exception {
        if (name.equals("extract_apk")) return extract(args.getString("package"), args.optBoolean("persist", false));
        if (name.equals("list_apk_sessions")) return sessions();
        // A missing session_id throws here, for every tool after the first two.
        String id = args.getString("session_id"); int split = args.optInt("split", 0);
        if (name.equals("list_apk_entries")) return entries(id, split, args.optString("contains", ""), args.optInt("offset", 0), Math.min(args.optInt("limit", 100), 500));
        if (name.equals("read_apk_entry")) return readEntry(id, split, args.getString("entry"), args.optInt("start_line", 1), args.optInt("max_lines", 200));
        if (name.equals("export_apk_entry")) return exportEntry(id, split, args.getString("entry"));
        throw new IllegalArgumentException("未知工具：" + name);
    }

    public synchronized JSONObject sessions() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Both roots are scanned. Folders without session.json are skipped, but an unreadable or
        // invalid session.json makes the whole listing fail.
        for (File root : new File[]{kept, temp}) { File[] dirs = root.listFiles(); if (dirs != null) for (File d : dirs) { File f = new File(d, "session.json"); if (f.isFile()) list.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))); } }
        // Sessions are sorted newest first by created_at.
        list.sort((a, b) -> Long.compare(b.getLong("created_at"), a.getLong("created_at")));
        return new JSONObject().put("sessions", new JSONArray(list));
    }

    public synchronized JSONObject extract(String pkg, boolean persist) throws Exception {
        // The name goes into a shell command, so only package-name characters pass.
        if (pkg == null || !pkg.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*")) throw new IOException("包名无效：" + pkg);
        // Each "package:" line of pm path output holds one APK path; the 8-character prefix is
        // stripped.
        SuShell.Result r = su.run("pm path " + pkg, 20000); List<String> paths = new ArrayList<>();
        for (String line : r.lines) if (line.startsWith("package:")) paths.add(line.substring(8).trim());
        if (r.exitCode != 0 || paths.isEmpty()) throw new IOException("未找到已安装的应用：" + pkg);
        // The id is the first 12 hex digits of a random UUID, which is the exact form folder()
        // accepts.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // mkdirs returns false for an existing folder as well as for a failure, and both are
        // refused.
        File folder = new File(persist ? kept : temp, id); if (!folder.mkdirs()) throw new IOException("无法创建安装包会话目录");
        JSONArray splits = new JSONArray();
        try {
            for (String path : paths) {
                String name = new File(path).getName(); File copy = new File(folder, name);
                // The copy is done through root, then made world-readable with chmod 644 so the
                // app can open it. Both paths are shell-quoted.
                SuShell.Result c = su.runOnce("cat " + quote(path) + " > " + quote(copy.getPath()) + " && chmod 644 " + quote(copy.getPath()), 120000);
                if (c.exitCode != 0 || !copy.isFile()) throw new IOException("复制安装包失败：" + path + (c.lines.isEmpty() ? "" : "：" + c.joined()));
                // A split's index is its position in pm path order, and its name is the APK file
                // name.
                splits.put(new JSONObject().put("index", splits.length()).put("name", name).put("size", copy.length()));
            }
            JSONObject session = new JSONObject().put("id", id).put("package", pkg).put("persist", persist).put("created_at", System.currentTimeMillis()).put("splits", splits);
            // session.json is written last, so folder() only finds sessions whose copies all
            // succeeded.
            try (FileOutputStream out = new FileOutputStream(new File(folder, "session.json"))) { out.write(session.toString().getBytes(StandardCharsets.UTF_8)); }
            return session;
        } catch (Exception e) { delete(folder); throw e; }
    }

    /**
     * The id is checked and located through folder(), so an invalid or unknown id throws instead
     * of deleting anything.
     */
    public synchronized JSONObject remove(String id) throws Exception { delete(folder(id)); return new JSONObject().put("deleted", id); }

    public JSONObject manifest(String id, int split) throws Exception {
        JSONObject s = split(id, split);
        // The manifest fields come from apk-parser reading the chosen split.
        try (ApkFile apk = new ApkFile(new File(folder(id), s.getString("name")))) {
            ApkMeta m = apk.getApkMeta();
            return new JSONObject().put("id", id).put("split", split).put("name", s.getString("name")).put("package", m.getPackageName())
                    .put("version_name", m.getVersionName()).put("version_code", m.getVersionCode()).put("split_name", m.getSplit())
                    .put("min_sdk", m.getMinSdkVersion()).put("target_sdk", m.getTargetSdkVersion()).put("permissions", new JSONArray(m.getUsesPermissions()))
                    .put("manifest", apk.getManifestXml());
        }
    }

    public JSONObject entries(String id, int split, String contains, int offset, int limit) throws Exception {
        // offset and limit are checked here, after the split has been looked up.
        JSONObject s = split(id, split); if (offset < 0 || limit < 1) throw new IOException("offset需>=0，limit需>=1");
        JSONArray out = new JSONArray(); int total = 0;
        try (ZipFile zip = new ZipFile(new File(folder(id), s.getString("name")))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                // An empty contains string matches every entry, and so does a null one.
                ZipEntry z = e.nextElement(); if (contains != null && !z.getName().contains(contains)) continue;
                // Every match is counted; only matches at positions from offset onward are listed,
                // up to limit. For example, with offset 100, limit 50 and 230 matches, the 101st
                // to 150th matches are listed and total is 230.
                if (total++ >= offset && out.length() < limit) out.put(new JSONObject().put("name", z.getName()).put("size", z.getSize()).put("compressed_size", z.getCompressedSize()));
            }
        }
        return new JSONObject().put("id", id).put("split", split).put("name", s.getString("name")).put("total", total).put("offset", offset).put("entries", out);
    }

    public JSONObject readEntry(String id, int split, String entry, int startLine, int maxLines) throws Exception {
        if (startLine < 1 || maxLines < 1 || maxLines > 2000) throw new IOException("start_line需>=1，max_lines需为1–2000");
        // bytes() refuses entries whose recorded size exceeds SystemTools.FILE_LIMIT.
        JSONObject s = split(id, split); File file = new File(folder(id), s.getString("name")); byte[] data = bytes(file, entry); String text;
        // Compiled XML starts with the chunk type RES_XML_TYPE (0x0003, little-endian).
        if (entry.endsWith(".xml") && data.length > 8 && data[0] == 3 && data[1] == 0) { try (ApkFile apk = new ApkFile(file)) { text = apk.transBinaryXml(entry); } }
        else { text = new String(data, StandardCharsets.UTF_8); if (text.indexOf(0) >= 0 || text.indexOf('\uFFFD') >= 0) throw new IOException("条目是二进制文件，无法按文本读取，可用 export_apk_entry 导出：" + entry); }
        // Lines split on LF or CRLF. end is computed as a long so that startLine plus maxLines
        // cannot overflow. For example, with 500 lines, start 450 and max 200, end is 500; with
        // start 1 and max 200, end is 200.
        String[] lines = text.isEmpty() ? new String[0] : text.split("\r?\n"); long end = Math.min(lines.length, startLine - 1L + maxLines);
        StringBuilder b = new StringBuilder(); for (int i = startLine - 1; i < end; i++) b.append(lines[i]).append('\n');
        // The text is cut to SystemTools.OUTPUT_LIMIT characters.
        boolean cut = b.length() > SystemTools.OUTPUT_LIMIT; if (cut) b.setLength(SystemTools.OUTPUT_LIMIT);
        // truncated is true when the text was cut or when lines remain after end; a start past the
        // last line gives empty content.
        return new JSONObject().put("id", id).put("split", split).put("entry", entry).put("content", b.toString()).put("start_line", startLine).put("total_lines", lines.length).put("truncated", cut || end < lines.length);
    }

    public JSONObject exportEntry(String id, int split, String entry) throws Exception {
        JSONObject s = split(id, split);
        // Zip names may hold ".." or a leading slash; such an entry would land outside the folder.
        if (entry.startsWith("/") || Arrays.asList(entry.replace('\\', '/').split("/")).contains("..")) throw new IOException("条目路径越界：" + entry);
        // The path has the form apk/<id>/<split name without .apk>/<entry>. For example, split
        // "base.apk" with entry "res/a.png" gives apk/<id>/base/res/a.png.
        String relative = "apk/" + id + "/" + s.getString("name").replaceAll("\\.apk$", "") + "/" + entry; File out = new File(workspace, relative);
        try (ZipFile zip = new ZipFile(new File(folder(id), s.getString("name")))) {
            // The entry must exist and not be a directory before the parent folders are created.
            ZipEntry z = entry(zip, entry); if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) throw new IOException("无法创建导出目录");
            // An existing export at the same path is overwritten.
            try (InputStream in = zip.getInputStream(z)) { Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        }
        return new JSONObject().put("id", id).put("split", split).put("entry", entry).put("path", relative).put("size", out.length());
    }

    private File folder(String id) throws IOException {
        // The id becomes a folder name, so anything but the generated form is refused.
        if (id == null || !id.matches("[0-9a-f]{12}")) throw new IOException("安装包会话编号无效：" + id);
        // kept is searched before temp, and a folder counts only if it holds session.json.
        for (File root : new File[]{kept, temp}) { File f = new File(root, id); if (new File(f, "session.json").isFile()) return f; }
        throw new IOException("安装包会话不存在：" + id);
    }

    private JSONObject split(String id, int split) throws Exception {
        // session.json is re-read on every call, so each lookup reflects the file on disk.
        JSONArray splits = new JSONObject(new String(Files.readAllBytes(new File(folder(id), "session.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("splits");
        // The index must be from 0 up to one less than the number of splits.
        if (split < 0 || split >= splits.length()) throw new IOException("分包序号超出范围：" + split + "（共 " + splits.length() + " 个）");
        return splits.getJSONObject(split);
    }

    private static ZipEntry entry(ZipFile zip, String entry) throws IOException {
        // A null name, a missing entry and a directory entry are all refused with the same
        // message.
        ZipEntry z = entry == null ? null : zip.getEntry(entry); if (z == null || z.isDirectory()) throw new IOException("安装包内没有该条目：" + entry); return z;
    }

    private static byte[] bytes(File apk, String entry) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            // The size check uses the size recorded in the zip before any bytes are read.
            ZipEntry z = entry(zip, entry); if (z.getSize() > SystemTools.FILE_LIMIT) throw new IOException("条目超过4MB，请导出后处理：" + entry);
            try (InputStream in = zip.getInputStream(z)) { return in.readAllBytes(); }
        }
    }

    /**
     * This is POSIX single-quoting: each ' becomes '\'', so it's becomes 'it'\''s'.
     */
    private static String quote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    /**
     * The delete is depth-first, so children are removed before their folder; failed deletes are
     * ignored.
     */
    private static void delete(File f) { File[] c = f.listFiles(); if (c != null) for (File x : c) delete(x); f.delete(); }
}

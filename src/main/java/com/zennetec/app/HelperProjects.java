package com.zennetec.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelperProjects {
  private static final Set<String> TEXT = new HashSet<>(Arrays.asList("cpp", "c", "h", "hpp", "java", "xml", "gradle", "ps1", "mk", "md", "py", "txt"));

  private static final String[][] TASKS = {
    {"version", "确认目标版本、架构和模块", "jni/include/AutoGGTarget.h; jni/src/Game_Draw/ReadData.cpp"},
    {"layout", "替换世界、人物、相机、骨骼和武器数据结构及偏移", "jni/src/Game_Draw/ReadData.cpp; jni/include/Game_Draw; jni/src/Game_Tool/GameTools.cpp"},
    {"decode", "适配目标游戏的坐标与变换解码", "jni/include/Game_Tool/TransformCipher.h; jni/include/Game_Tool/ReferenceBoneMap.h"},
    {"features", "逐项实现所需功能并删除不适用的 HP1 逻辑", "jni/src/Game_Draw; jni/src/Android_my_imgui"},
    {"device", "验证驱动、悬浮窗、触摸与传感器输出", "jni/src/Game_Tool/KernelTools.cpp; jni/src/main.cpp"},
    {"verify", "运行回归、真机验证后再启用原生适配器", "tests; jni/include/AutoGGTarget.h (kVerified)"},
  };

  private final File root;
  private final Assets assets;

  public HelperProjects(File root, Assets assets) {
    this.root = root;
    this.assets = assets;
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static String text(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  private static byte[] read(InputStream input) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int count; (count = input.read(buffer)) != -1; ) {
      if (out.size() + count > (64 << 20)) throw new IOException("模版文件过大");
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  private static byte[] read(File file) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      return read(input);
    }
  }

  private static void write(File file, byte[] data) throws IOException {
    try (OutputStream output = new FileOutputStream(file)) {
      output.write(data);
    }
  }

  public synchronized JSONObject templateInfo() {
    try {
      JSONObject info = new JSONObject(text(assets.read("templates/hp1.json")));
      if (!assets.exists("templates/hp1.zip")) throw new IOException("missing");
      return info;
    } catch (Exception exception) {
      return new JSONObject().put("id", "hp1").put("name", "HP1").put("status", "missing")
          .put("note", "安装包未包含 HP1 模版，请重新构建并安装。");
    }
  }

  private File folder(String id) throws Exception {
    if (id == null || !id.matches("[a-f0-9]{32}")) throw new Exception("无效工程编号");
    File project = new File(root, id);
    if (!project.getCanonicalFile().equals(new File(root.getCanonicalFile(), id))) {
      throw new Exception("工程路径越界");
    }
    File file = new File(project, "project.json");
    File backup = new File(project, "project.bak");
    // Recover from an interrupted save that left only the backup behind.
    if (!file.isFile() && backup.isFile() && !backup.renameTo(file)) {
      throw new IOException("工程恢复失败");
    }
    if (!file.isFile()) throw new Exception("工程不存在");
    return project;
  }

  public synchronized JSONObject get(String id) throws Exception {
    return new JSONObject(text(read(new File(folder(id), "project.json"))));
  }

  public synchronized JSONObject list() throws Exception {
    List<JSONObject> projects = new ArrayList<>();
    File[] entries = root.listFiles();
    if (entries != null) {
      for (File entry : entries) {
        if (entry.getName().matches("[a-f0-9]{32}")) projects.add(get(entry.getName()));
      }
    }
    projects.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
    JSONArray array = new JSONArray();
    for (JSONObject project : projects) array.put(project);
    return new JSONObject().put("template", templateInfo()).put("projects", array);
  }

  private static String value(JSONObject body, String key, String fallback) throws Exception {
    Object value = body.opt(key);
    if (value == null) return fallback;
    if (!(value instanceof String)) throw new Exception("工程参数必须为文本: " + key);
    return ((String) value).trim();
  }

  public synchronized JSONObject create(JSONObject body) throws Exception {
    String name = value(body, "name", "");
    String packageName = value(body, "package_name", "");
    String module = value(body, "module_name", "");
    String requirements = value(body, "requirements", "");
    if (module.isEmpty()) module = "libUE4.so";
    if (name.isEmpty() || name.length() > 60 || Pattern.compile("[\\x00-\\x1f]").matcher(name).find())
      throw new Exception("游戏名称需为 1–60 个字符，不能包含控制字符");
    if (packageName.length() > 200 || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+"))
      throw new Exception("请输入有效 Android 包名，例如 com.example.game");
    if (!module.matches("lib[A-Za-z0-9_.-]{1,100}\\.so"))
      throw new Exception("模块需为 lib 开头的 .so 文件名");
    if (requirements.length() > 4000 || requirements.indexOf(0) >= 0)
      throw new Exception("功能需求不能超过 4000 字符或包含空字符");

    JSONObject template = templateInfo();
    if (!"ready".equals(template.optString("status"))) {
      throw new Exception(template.optString("note"));
    }
    byte[] archive = assets.read("templates/hp1.zip");
    StringBuilder digest = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(archive)) {
      digest.append(String.format(Locale.ROOT, "%02x", item & 255));
    }
    if (!digest.toString().equals(template.getString("sha256"))) {
      throw new Exception("模版校验失败，请重新构建安装包");
    }

    String id = UUID.randomUUID().toString().replace("-", "");
    SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
    JSONArray list = new JSONArray();
    for (String[] task : TASKS) {
      list.put(new JSONObject().put("id", task[0]).put("title", task[1]).put("files", task[2]).put("done", false));
    }
    JSONObject project = new JSONObject().put("id", id).put("name", name).put("package_name", packageName)
        .put("module_name", module).put("requirements", requirements).put("template_id", "hp1")
        .put("template_sha256", template.getString("sha256")).put("launcher_package", "com.zennetec.generated.g" + id)
        .put("status", "pending_adapter").put("created_at", timestamp.format(new Date())).put("checklist", list)
        .put("compiled", false).put("verified", false).put("archive_name", id + ".zip");

    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建工程目录");
    // Build into a hidden staging directory and move it into place only when complete.
    File staging = new File(root, "." + id);
    if (!staging.mkdir()) throw new IOException("无法创建临时工程目录");
    try {
      Map<String, String> values = new LinkedHashMap<>();
      values.put("@@PROJECT_ID@@", id);
      values.put("@@LAUNCHER_PACKAGE@@", project.getString("launcher_package"));
      values.put("@@LAUNCHER_PATH@@", project.getString("launcher_package").replace('.', '/'));
      values.put("@@GAME_PACKAGE@@", packageName);
      values.put("@@GAME_MODULE@@", module);
      String title = name + " 辅助";
      values.put("@@TITLE_XML@@", title.replace("&", "&amp;").replace("<", "&lt;")
          .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;"));
      values.put("@@TITLE_JAVA@@", title.replace("\\", "\\\\").replace("\"", "\\\""));

      try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(archive));
           ZipOutputStream output = new ZipOutputStream(new FileOutputStream(new File(staging, "source.zip")))) {
        for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
          String path = applyTokens(entry.getName(), values);
          if (path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0
              || Arrays.asList(path.split("/")).contains("..")) {
            throw new Exception("模版包含不安全路径");
          }
          byte[] data = read(input);
          String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
          if (TEXT.contains(extension)) data = bytes(applyTokens(text(data), values));
          putEntry(output, path, data);
        }
        putEntry(output, "autogg-project.json", bytes(project.toString(2)));
        putEntry(output, "ADAPTATION.md", bytes(adaptation(project)));
      }
      write(new File(staging, "project.json"), bytes(project.toString(2)));
      if (!staging.renameTo(new File(root, id))) throw new IOException("无法保存工程");
    } catch (Throwable error) {
      if (staging.exists()) remove(staging);
      throw error;
    }
    return project;
  }

  private static String applyTokens(String input, Map<String, String> values) {
    Matcher matcher = Pattern.compile("@@[A-Z_]+@@").matcher(input);
    StringBuffer buffer = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(values.getOrDefault(matcher.group(), matcher.group())));
    }
    matcher.appendTail(buffer);
    return buffer.toString();
  }

  private static void putEntry(ZipOutputStream output, String path, byte[] data) throws IOException {
    output.putNextEntry(new ZipEntry(path));
    output.write(data);
    output.closeEntry();
  }

  private static String adaptation(JSONObject project) {
    StringBuilder markdown = new StringBuilder("# ")
        .append(project.optString("name")).append(" · 适配清单\n\n")
        .append("目标包名：`").append(project.optString("package_name")).append("`\n")
        .append("目标模块：`").append(project.optString("module_name")).append("`\n")
        .append("启动器包名：`").append(project.optString("launcher_package")).append("`\n\n")
        .append("## 功能需求（待实现）\n\n").append(project.optString("requirements")).append("\n\n")
        .append("## 必须完成的适配\n\n");
    for (String[] task : TASKS) {
      markdown.append("- [ ] ").append(task[1]).append("\n  位置：").append(task[2]).append('\n');
    }
    return markdown.append("\n原有偏移、UE4 布局、解码、自瞄仅适用于原模版游戏，必须逐项替换与验证。\n")
        .append("kVerified = false 时原生入口以 78 退出，不初始化驱动或输入。\n")
        .append("完成实现、回归和真机验证后再修改 jni/include/AutoGGTarget.h 的 kVerified；管理页勾选不会启用原生程序。\n\n")
        .append("## 构建\n\n")
        .append("解压后在 Windows PowerShell 运行：\n\n")
        .append("```powershell\n./android/build-apk.ps1 -JavaHome <JDK目录> -AndroidJar <android.jar路径> -BuildTools <build-tools目录> -NdkHome <NDK目录>\n```\n\n")
        .append("电脑构建独立 APK 需要 API 35 SDK、JDK、NDK；产物 out/android/Helper-arm64-debug.apk。")
        .append("AutoGG APK 内置 ARM64 离线编译器，可保存并测试、编译运行。")
        .append("生成工程尚未适配或验证目标游戏，测试报告不能替代游戏效果验收。\n")
        .toString();
  }

  public synchronized JSONObject update(String id, JSONArray done, String notes) throws Exception {
    if (done == null || notes == null || notes.length() > 4000) throw new Exception("无效清单或笔记过长");
    Set<String> allowed = new HashSet<>();
    for (String[] task : TASKS) allowed.add(task[0]);
    Set<String> completed = new HashSet<>();
    for (int index = 0; index < done.length(); index++) {
      if (!(done.get(index) instanceof String) || !allowed.contains(done.getString(index))) {
        throw new Exception("无效检查项");
      }
      completed.add(done.getString(index));
    }

    JSONObject project = get(id);
    JSONArray checklist = project.getJSONArray("checklist");
    for (int index = 0; index < checklist.length(); index++) {
      JSONObject item = checklist.getJSONObject(index);
      item.put("done", completed.contains(item.getString("id")));
    }
    project.put("notes", notes);
    File directory = folder(id);
    File temporary = new File(directory, "project.tmp");
    write(temporary, bytes(project.toString(2)));
    File file = new File(directory, "project.json");
    // If a direct replace fails, move the old file aside first and restore it on failure.
    if (!temporary.renameTo(file)) {
      File backup = new File(directory, "project.bak");
      if (!file.renameTo(backup)) throw new IOException("无法保存适配进度");
      if (!temporary.renameTo(file)) {
        backup.renameTo(file);
        throw new IOException("无法保存适配进度");
      }
      backup.delete();
    }
    return project;
  }

  public synchronized byte[] export(String id) throws Exception {
    JSONObject project = get(id);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    File source = new File(folder(id), "source");
    if (source.isDirectory()) {
      try (ZipOutputStream zip = new ZipOutputStream(output)) {
        zipWorkspace(source, source, zip);
        putEntry(zip, "autogg-project.json", bytes(project.toString(2)));
        putEntry(zip, "autogg-test-report.json", bytes(exportReport(id).toString(2)));
      }
      return output.toByteArray();
    }

    try (ZipInputStream input = new ZipInputStream(new FileInputStream(new File(folder(id), "source.zip")));
         ZipOutputStream zip = new ZipOutputStream(output)) {
      for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
        if (entry.getName().equals("autogg-project.json")) continue;
        putEntry(zip, entry.getName(), read(input));
      }
      putEntry(zip, "autogg-project.json", bytes(project.toString(2)));
      putEntry(zip, "autogg-test-report.json", bytes(exportReport(id).toString(2)));
    }
    return output.toByteArray();
  }

  private JSONObject exportReport(String id) throws Exception {
    File report = new File(runtimeFolder(id), "test-report.json");
    if (!report.isFile()) return new JSONObject().put("state", "not_tested").put("passed", false).put("gameplay_verified", false);
    JSONObject result = new JSONObject(new String(read(report), StandardCharsets.UTF_8));
    String current = HelperValidation.digest(workspace(id));
    boolean matches = result.optString("source_digest").equals(current);
    result.put("current", matches);
    if (!matches) result.put("state", "stale").put("passed", false);
    return result;
  }

  private static void zipWorkspace(File base, File directory, ZipOutputStream output) throws IOException {
    File[] entries = directory.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      if (!entry.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) throw new IOException("源码路径越界");
      if (entry.isDirectory()) zipWorkspace(base, entry, output);
      else if (!entry.getName().equals("autogg-project.json")) {
        putEntry(output, base.toURI().relativize(entry.toURI()).getPath(), read(entry));
      }
    }
  }

  public synchronized JSONObject delete(String id) throws Exception {
    remove(folder(id));
    return new JSONObject().put("deleted", id);
  }

  private void remove(File path) throws IOException {
    String rootPath = root.getCanonicalPath() + File.separator;
    if (!path.getCanonicalPath().startsWith(rootPath)) throw new IOException("工程路径越界");
    File[] children = path.listFiles();
    if (children != null) for (File child : children) remove(child);
    if (!path.delete()) throw new IOException("无法删除工程文件");
  }

  public synchronized JSONObject templateProject() throws Exception {
    JSONArray projects = list().getJSONArray("projects");
    for (int index = 0; index < projects.length(); index++) {
      JSONObject project = projects.getJSONObject(index);
      if (project.optBoolean("is_template")) return project;
    }
    JSONObject project = create(new JSONObject()
        .put("name", "HP1 模板")
        .put("package_name", "com.tencent.tmgp.pubgmhd")
        .put("module_name", "libUE4.so")
        .put("requirements", "原模板功能；运行需要匹配的驱动和游戏版本。"));
    project.put("is_template", true);
    String id = project.getString("id");
    write(new File(folder(id), "project.json"), bytes(project.toString(2)));
    File header = new File(workspace(id), "jni/include/AutoGGTarget.h");
    write(header, bytes(text(read(header)).replace("kVerified = false", "kVerified = true")));
    return project;
  }

  public synchronized File workspace(String id) throws Exception {
    File project = folder(id);
    File source = new File(project, "source");
    if (!source.getCanonicalFile().equals(new File(project.getCanonicalFile(), "source"))) {
      throw new Exception("源码路径越界");
    }
    if (source.isDirectory()) return source;
    // Extract source.zip into a staging directory, then rename it to "source" once complete.
    File staging = new File(project, ".source-" + UUID.randomUUID());
    if (!staging.mkdir()) throw new IOException("无法创建源码目录");
    try (ZipInputStream input = new ZipInputStream(new FileInputStream(new File(project, "source.zip")))) {
      long total = 0;
      for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
        File file = new File(staging, entry.getName());
        if (!file.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)
            || entry.getName().indexOf('\\') >= 0 || entry.getName().indexOf(':') >= 0) {
          throw new IOException("源码路径越界");
        }
        if (entry.isDirectory()) file.mkdirs();
        else {
          byte[] data = read(input);
          total += data.length;
          if (total > (256 << 20)) throw new IOException("源码超过大小限制");
          if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("无法创建源码目录");
          }
          write(file, data);
        }
      }
      if (!staging.renameTo(source)) throw new IOException("无法保存源码目录");
    } finally {
      if (staging.exists()) remove(staging);
    }
    return source;
  }

  private static void collect(File base, File directory, List<String> files) throws IOException {
    File[] children = directory.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (!child.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) throw new IOException("源码路径越界");
      if (child.isDirectory()) collect(base, child, files);
      else if (child.getName().matches(".*\\.(cpp|c|h|hpp|mk)"))
        files.add(base.toURI().relativize(child.toURI()).getPath());
    }
  }

  public synchronized JSONObject sourceFiles(String id) throws Exception {
    File base = workspace(id);
    List<String> files = new ArrayList<>();
    collect(base, new File(base, "jni"), files);
    collect(base, new File(base, "tests"), files);
    files.sort((a, b) -> a.equals(b) ? 0 : a.equals("jni/include/AutoGGTarget.h") ? -1 : b.equals("jni/include/AutoGGTarget.h") ? 1 : a.compareTo(b));
    return new JSONObject().put("files", new JSONArray(files));
  }

  private File sourceFile(String id, String path) throws Exception {
    File base = workspace(id);
    File target = new File(base, path);
    if ((!path.startsWith("jni/") && !path.startsWith("tests/")) || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0
        || Arrays.asList(path.split("/")).contains("..") || !path.matches(".*\\.(cpp|c|h|hpp|mk)")
        || !target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
      throw new Exception("只允许访问 jni 或 tests 下的源码文件");
    }
    return target;
  }

  public synchronized JSONObject readSource(String id, String path) throws Exception {
    File file = sourceFile(id, path);
    if (file.length() > (4 << 20)) throw new Exception("源码文件超过 4MB");
    return new JSONObject().put("path", path).put("content", text(read(file)));
  }

  public synchronized JSONObject writeSource(String id, String path, String content) throws Exception {
    if (bytes(content).length > (4 << 20)) throw new Exception("源码文件超过 4MB");
    File file = sourceFile(id, path);
    if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("无法创建源码目录");
    write(file, bytes(content));
    return new JSONObject().put("path", path).put("saved", true);
  }

  public synchronized File runtimeFolder(String id) throws Exception {
    File runtime = new File(folder(id), "runtime");
    if (!runtime.getCanonicalFile().equals(new File(folder(id).getCanonicalFile(), "runtime")))
      throw new IOException("运行目录越界");
    if (!runtime.isDirectory() && !runtime.mkdir()) throw new IOException("无法创建运行目录");
    return runtime;
  }
}

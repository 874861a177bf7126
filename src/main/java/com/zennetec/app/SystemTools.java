/*
 * Provides a fixed set of model-callable tools that run terminal commands and list, read, write or
 * edit UTF-8 files, all confined to a workspace directory or to a helper project's workspace.
 * execute sends each call to perform, which resolves a canonical base directory and a confined
 * target path before branching on the tool name. Commands run in a fresh shell whose merged output
 * a Capture thread drains. Foreground runs are polled until exit, timeout, idle stall or
 * cancellation. Background runs are stored as TerminalTask entries in a map guarded by taskLock
 * and watched by a supervisor thread, and read_terminal and stop_terminal later read their output
 * incrementally.
 */
package com.zennetec.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SystemTools {
    /**
     * Function schemas advertised to the model. The names must match handles and the branches in
     * perform, and the defaults and ranges stated here mirror the checks in terminal, readTerminal
     * and read_file, such as 30000 ms foreground and 600000 ms background.
     */
    public static final JSONArray TOOLS = new JSONArray("""
[
 {"type":"function","function":{"name":"run_terminal","description":"执行一次终端命令。Windows 使用 PowerShell，Android 使用 sh；返回真实退出码和合并输出。无自动重试；仅读取模式禁用。每次独立 shell；前台总超时默认30秒、最多120秒。idle_timeout_ms 默认15000：命令连续这么久没有产生任何输出会被自动中断并返回 stalled=true，仅保留中断前输出，设0关闭。background=true 时立即返回 task_id、命令继续运行，用 read_terminal 读取增量输出、stop_terminal 主动停止；后台 timeout_ms 是运行上限，默认600000、最多3600000，任务随本次 AI 请求结束自动终止。cwd 仅确定工作目录，不构成命令沙箱。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"可选辅助工程编号；省略时使用独立持久工作目录"},"command":{"type":"string"},"cwd":{"type":"string","description":"工作目录内的相对目录，默认 ."},"timeout_ms":{"type":"integer","description":"前台总超时，默认30000，100–120000；后台为运行上限，默认600000，1000–3600000"},"idle_timeout_ms":{"type":"integer","description":"无输出超时，默认15000；0关闭，或100–120000"},"background":{"type":"boolean","description":"true 时改为后台任务，立即返回 task_id"},"root":{"type":"boolean","description":"仅 Android 可请求 su，默认 false"}},"required":["command"]}}},
 {"type":"function","function":{"name":"read_terminal","description":"读取后台终端任务的增量输出（只返回上次读取之后的新内容）。task_id 省略时列出当前任务。wait_ms 最多等待30000毫秒，直到出现新输出或任务结束；长时间下载用20000–30000等待，避免空转轮询。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"可选辅助工程编号；省略时使用独立持久工作目录"},"task_id":{"type":"string","description":"run_terminal(background=true) 返回的任务编号；省略则列出任务"},"wait_ms":{"type":"integer","description":"等待新输出的毫秒数，0–30000，默认0"}},"required":[]}}},
 {"type":"function","function":{"name":"stop_terminal","description":"停止后台终端任务并返回终止前的增量输出。仅读取模式允许，用于换源或任务完成后清理。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"可选辅助工程编号；省略时使用独立持久工作目录"},"task_id":{"type":"string","description":"要停止的后台任务编号"}},"required":["task_id"]}}},
 {"type":"function","function":{"name":"list_files","description":"列出目录的直接子项，返回文件名、类型和大小，最多500项。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"可选辅助工程编号；省略时使用独立持久工作目录"},"path":{"type":"string","description":"工作目录内的相对路径，禁止越界；目录默认 ."}},"required":[]}}},
 {"type":"function","function":{"name":"read_file","description":"按行读取 UTF-8 文本，文件最多4MB；默认从第1行读取200行，单次最多64KB。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"可选辅助工程编号；省略时使用独立持久工作目录"},"path":{"type":"string","description":"工作目录内的相对路径，禁止越界；目录默认 ."},"start_line":{"type":"integer"},"max_lines":{"type":"integer"}},"required":["path"]}}},
 {"type":"function","function":{"name":"write_file","description":"创建或完整覆盖 UTF-8 文本文件（最多4MB），自动创建父目录。已有文件先读取；辅助工程走原源码保存通道。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"可选辅助工程编号；省略时使用独立持久工作目录"},"path":{"type":"string","description":"工作目录内的相对路径，禁止越界；目录默认 ."},"content":{"type":"string"}},"required":["path","content"]}}},
 {"type":"function","function":{"name":"edit_file","description":"精确替换 UTF-8 文件中的文本。old_text 不可为空；默认必须恰好匹配一次，多次匹配须显式 replace_all=true；未匹配不写入。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"可选辅助工程编号；省略时使用独立持久工作目录"},"path":{"type":"string","description":"工作目录内的相对路径，禁止越界；目录默认 ."},"old_text":{"type":"string"},"new_text":{"type":"string"},"replace_all":{"type":"boolean"}},"required":["path","old_text","new_text"]}}}
]""");
    /**
     * OUTPUT_LIMIT (65536 bytes) caps foreground capture, the background ring buffer and each
     * read_file result. FILE_LIMIT (4194304 bytes) caps bytes read by text and bytes written by
     * write_file or edit_file.
     */
    public static final int OUTPUT_LIMIT = 64 * 1024, FILE_LIMIT = 4 * 1024 * 1024;
    /**
     * Background run limits are 600000 ms by default and at most 3600000 ms. terminal refuses a
     * new background start when 4 tasks are running or 8 are recorded after pruning.
     */
    private static final int BG_DEFAULT_TIMEOUT = 10 * 60_000, BG_MAX_TIMEOUT = 60 * 60_000,
            BG_MAX_RUNNING = 4, BG_MAX_TASKS = 8;
    // Milliseconds a finished background task is kept for reading.
    private static final long BG_KEEP_FINISHED = 10 * 60_000L;
    // Cap how long read_terminal may block waiting for new output.
    private static final int READ_WAIT_MAX = 30_000;
    /**
     * Insertion order is kept, so task listings appear in start order. The map is read and changed
     * only while holding taskLock.
     */
    private final File root; private final Map<String, TerminalTask> tasks = new LinkedHashMap<>();
    /**
     * taskSeq only increases, so ids term-1, term-2 and so on are never reused, even after tasks
     * are pruned.
     */
    private final Object taskLock = new Object(); private int taskSeq;
    public SystemTools(File root) { this.root = root; }
    /**
     * Must name the same tools as TOOLS and the branches in perform.
     */
    public static boolean handles(String name) { return Arrays.asList("run_terminal", "read_terminal", "stop_terminal", "list_files", "read_file", "write_file", "edit_file").contains(name); }
    // stop_terminal only terminates processes and reads captured output, so it
    // is not counted as a mutation.
    public static boolean mutates(String name) { return Arrays.asList("run_terminal", "write_file", "edit_file").contains(name); }
    /**
     * A non-empty project_id selects that project's workspace and requires projects. Otherwise
     * root is created on first use. Both results are canonical, so the prefix check in path
     * compares canonical forms on both sides.
     */
    private File base(JSONObject args, HelperProjects projects) throws Exception {
        // A JSON null or an empty project_id both fall back to the local root.
        if(!args.isNull("project_id") && !args.optString("project_id").isEmpty()) {
            if(projects == null) throw new IOException("辅助工程管理未初始化");
            return projects.workspace(args.getString("project_id")).getCanonicalFile();
        }
        if(!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建工作目录");
        return root.getCanonicalFile();
    }
    /**
     * Treats an explicit JSON null like an absent key and returns d. Non-string values are
     * converted by optString.
     */
    private static String optional(JSONObject a, String n, String d) { return a.isNull(n) ? d : a.optString(n, d); }
    /**
     * Rejects empty text, NUL, absolute paths, any colon and any ".." segment before resolving. It
     * then canonicalizes, which follows symlinks, and requires the result to be base or beneath
     * it. Example: "a\\..\\b" becomes "a/../b" and is refused for its ".." segment.
     */
    private static File path(File base, String relative) throws Exception {
        if(relative == null || relative.isEmpty() || relative.indexOf(0) >= 0) throw new IOException("路径需为非空文本");
        String s = relative.replace('\\', '/'); if(new File(s).isAbsolute() || s.indexOf(':') >= 0 || Arrays.asList(s.split("/")).contains("..")) throw new IOException("只允许工作目录内的相对路径");
        // Appending the separator stops base "/w/ab" from accepting the sibling "/w/abc".
        File f = new File(base, s).getCanonicalFile(); if(!f.equals(base) && !f.getPath().startsWith(base.getPath() + File.separator)) throw new IOException("路径越界"); return f;
    }
    /**
     * Reads in 8 KiB chunks and fails as soon as the total would pass 4 MiB, not after buffering
     * the whole file. REPORT makes invalid UTF-8 throw, and any NUL character is treated as a
     * binary file.
     */
    private static String text(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); try(InputStream in = new FileInputStream(file)) { byte[] b = new byte[8192]; for(int n; (n = in.read(b)) != -1; ) { if(out.size() + n > FILE_LIMIT) throw new IOException("文件超过4MB"); out.write(b,0,n); } }
        String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(out.toByteArray())).toString();
        if(s.indexOf(0) >= 0) throw new IOException("只支持UTF-8文本文件"); return s;
    }
    /**
     * synchronized on this instance, so tool calls run one at a time while background processes
     * continue independently. A mutating call with a project_id also holds runtime's monitor
     * across assertEditable and the write, so the check and the change cannot be separated by
     * another holder of that monitor.
     */
    public synchronized JSONObject execute(String name, JSONObject args, HelperProjects projects, HelperRuntime runtime, AiRunControl control) throws Exception {
        if(runtime != null && mutates(name) && !optional(args, "project_id", "").isEmpty()) synchronized(runtime) { runtime.assertEditable(args.getString("project_id")); return perform(name,args,projects,runtime,control); }
        return perform(name,args,projects,runtime,control);
    }
    /**
     * The order of checks matters. read_terminal and stop_terminal never touch the file system,
     * run_terminal needs only the base, and the remaining tools resolve "path", which defaults to
     * ".".
     */
    private JSONObject perform(String name, JSONObject args, HelperProjects projects, HelperRuntime runtime, AiRunControl control) throws Exception {
        // Output-only, needs neither a workspace nor path resolution.
        if(name.equals("read_terminal")) return readTerminal(args);
        if(name.equals("stop_terminal")) return stopTerminal(args);
        File base = base(args, projects);
        if(name.equals("run_terminal")) return terminal(args, base, control);
        // Without a path, list_files lists the workspace itself.
        File target = path(base, optional(args,"path",".")); if(name.equals("list_files")) {
            // Sorting happens before the cut, so a truncated listing holds the first 500 names in
            // case-sensitive String order.
            File[] f = target.listFiles(); if(f==null) throw new IOException("无法读取目录"); Arrays.sort(f, Comparator.comparing(File::getName));
            // An entry whose canonical path differs from its absolute path is reported as a
            // symlink. size is File.length, which for a directory is platform dependent.
            JSONArray a = new JSONArray(); for(int i=0;i<Math.min(f.length,500);i++) a.put(new JSONObject().put("name", f[i].getName()).put("type", !f[i].getCanonicalFile().equals(f[i].getAbsoluteFile()) ? "symlink" : f[i].isDirectory()?"directory":"file").put("size", f[i].length()));
            // truncated compares the full entry count against 500.
            return new JSONObject().put("workspace",base.getPath()).put("path",optional(args,"path",".")).put("entries",a).put("truncated", f.length>500);
        }
        if(name.equals("read_file")) {
            // start_line is 1-based and max_lines is 1–2000. A start past the last line returns
            // empty content rather than an error.
            int start = args.isNull("start_line") ? 1 : args.getInt("start_line"); int max = args.isNull("max_lines") ? 200 : args.getInt("max_lines"); if(start<1||max<1||max>2000) throw new IOException("start_line需>=1，max_lines需为1–2000");
            // Each line keeps its terminator: the split falls after "\n", or after a "\r" not
            // followed by "\n", so joining the lines restores the text exactly. Example:
            // "a\r\nb\rc" gives ["a\r\n","b\r","c"]. An empty file gives zero lines instead of
            // split's single empty string.
            String content=text(target); String[] lines = content.isEmpty()?new String[0]:content.split("(?<=\\n)|(?<=\\r)(?!\\n)"); StringBuilder out=new StringBuilder();
            // Computed as long so start - 1 + max cannot overflow when start is near
            // Integer.MAX_VALUE.
            long end = start-1L+max;
            // The byte cut at 65536 may fall inside a multi-byte character. IGNORE drops that
            // partial sequence instead of throwing.
            for(int i=start-1;i<Math.min(lines.length,end);i++) out.append(lines[i]); byte[] b=out.toString().getBytes(StandardCharsets.UTF_8); String shown=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.IGNORE).decode(ByteBuffer.wrap(b,0,Math.min(b.length,OUTPUT_LIMIT))).toString();
            // truncated is true when bytes were cut or when lines remain after the requested
            // window.
            return new JSONObject().put("workspace",base.getPath()).put("path",args.getString("path")).put("content",shown).put("start_line",start).put("total_lines",lines.length).put("truncated", b.length>OUTPUT_LIMIT || end<lines.length);
        }
        // count is reported only for edit_file and stays 0 for write_file.
        String body; int count = 0;
        if(name.equals("edit_file")) {
            // An empty old_text is refused because indexOf would match at every position.
            String oldText = args.getString("old_text"), replacement = args.getString("new_text"); if(oldText.isEmpty()) throw new IOException("old_text不可为空"); body = text(target); int from = 0;
            // Counts non-overlapping matches from left to right, the same ones String.replace
            // substitutes. Example: "aaa" with old_text "aa" counts 1.
            for(int i; (i=body.indexOf(oldText, from)) >= 0; from = i + oldText.length()) count++;
            // Zero matches always fails, and several matches fail unless replace_all is true.
            // Nothing is written on failure.
            if(count == 0 || (count != 1 && !args.optBoolean("replace_all", false))) throw new IOException("匹配" + count + "次；需唯一匹配或显式replace_all=true"); body = body.replace(oldText, replacement);
        } else body = args.getString("content"); byte[] output = body.getBytes(StandardCharsets.UTF_8); if(output.length > FILE_LIMIT || body.indexOf(0) >= 0) throw new IOException("内容需为不含空字符的UTF-8文本，最多4MB");
        // With a project_id, the save goes through runtime.saveSource when a runtime exists and
        // projects.writeSource otherwise. The byte array above is then used only for the size
        // check and the reported count.
        String projectId = optional(args,"project_id", ""); JSONObject result;
        // A local write stages the bytes in a temp file beside the target and renames it over the
        // target. If that rename fails on an existing file, the original is moved to a fresh .bak
        // name, the staged file is renamed in, and on failure the original is restored or its
        // backup path is reported. finally deletes the staged name, which no longer exists after a
        // successful rename.
        if(!projectId.isEmpty()) result = runtime == null ? projects.writeSource(projectId, args.getString("path"), body) : runtime.saveSource(projectId, args.getString("path"), body);
        else { File parent = target.getParentFile(); if(!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建父目录"); File staged = File.createTempFile("autogg-edit-", ".tmp", parent); try { try(OutputStream out = new FileOutputStream(staged)) { out.write(output); } if(!staged.renameTo(target)) { if(!target.isFile()) throw new IOException("无法替换文件，原文件已保留"); File previous = File.createTempFile("autogg-original-", ".bak", parent); if(!previous.delete() || !target.renameTo(previous)) throw new IOException("无法替换文件，原文件已保留"); if(!staged.renameTo(target)) { if(previous.renameTo(target)) throw new IOException("无法替换文件，原文件已恢复"); throw new IOException("保存失败，原文件保留于 " + previous.getPath()); } previous.delete(); } } finally { staged.delete(); } result = new JSONObject().put("path", args.getString("path")).put("saved", true); }
        // workspace and the UTF-8 byte length are added for project saves as well as local ones.
        result.put("workspace",base.getPath()).put("bytes",output.length); if(name.equals("edit_file")) result.put("replacements", count); return result;
    }
    /**
     * Single-quotes s for sh, turning each ' into '\'' so the shell sees it literally. Example:
     * it's becomes 'it'\''s'.
     */
    private static String quote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }
    /**
     * Tells whether the process is running by whether exitValue throws.
     */
    private static boolean alive(Process p) { try { p.exitValue(); return false; } catch(IllegalThreadStateException e) { return true; } }
    /**
     * Returns true at once if the process has already exited. Otherwise it sleeps in 50 ms steps
     * until exit or the deadline and reports whether the process ended.
     */
    private static boolean waitExit(Process p, long ms) throws InterruptedException {
        long deadline = System.nanoTime() + ms * 1_000_000L;
        while(alive(p) && System.nanoTime() < deadline) Thread.sleep(50);
        return !alive(p);
    }
    /**
     * Uses an external kill only when the PID marker was captured as digits. On Windows, taskkill
     * /T ends the whole tree. Otherwise kill -9 targets the process group ("-- -pid") when the
     * shell runs under setsid, and goes through su for root tasks. The killer gets 3 s, errors are
     * ignored, and p.destroy always runs afterwards.
     */
    private static void terminate(Process p, Capture c, boolean windows, boolean root, boolean group) {
        try { if(c.pid.matches("[0-9]+")) {
            List<String> kill = windows ? Arrays.asList("taskkill","/PID",c.pid,"/T","/F") : root ? Arrays.asList("su","-c",group ? "kill -9 -- -" + c.pid : "kill -9 " + c.pid) : Arrays.asList("sh","-c",group ? "kill -9 -- -" + c.pid : "kill -9 " + c.pid);
            Process killer = new ProcessBuilder(kill).redirectErrorStream(true).start();
            if(!waitExit(killer, 3000)) killer.destroy();
        } } catch(Exception ignored) {}
        p.destroy();
    }
    private String nextTaskId() { synchronized(taskLock) { return "term-" + (++taskSeq); } }
    // Caller holds taskLock. Drop finished tasks kept longer than BG_KEEP_FINISHED,
    // and if still at the cap, evict the oldest finished task; running ones are
    // never evicted.
    private void pruneTasks() {
        // Ages are measured with nanoTime against finishedAt, which finish sets. Example: a task
        // that finished 11 minutes ago is removed.
        long now = System.nanoTime();
        for(Iterator<Map.Entry<String, TerminalTask>> it = tasks.entrySet().iterator(); it.hasNext();) {
            TerminalTask t = it.next().getValue();
            if(!t.running && now - t.finishedAt > BG_KEEP_FINISHED * 1_000_000L) it.remove();
        }
        // Evicts only finished tasks, oldest first. The loop stops when no finished task remains,
        // leaving running ones in place.
        while(tasks.size() >= BG_MAX_TASKS) {
            String oldest = null; long oldestAt = Long.MAX_VALUE;
            for(TerminalTask t : tasks.values()) if(!t.running && t.finishedAt < oldestAt) { oldestAt = t.finishedAt; oldest = t.id; }
            if(oldest == null) break; tasks.remove(oldest);
        }
    }
    // Background supervisor: enforces timeout, idle, cancellation and stop
    // requests while run_terminal has already returned.
    private void supervise(TerminalTask t, int timeout, int idle) {
        // These flags are passed to finish, and the checks below let at most one of timeout, stall
        // or stop be recorded alongside a cancellation.
        boolean timedOut = false, stalled = false, cancelled = false, stopped = false;
        try {
            // Polls every 50 ms, so a stop, cancel or limit takes effect within about one poll.
            while(!waitExit(t.process, 50)) {
                // Cancellation comes from cancelBackground setting abortRequested, or from the
                // owning control being cancelled.
                cancelled = t.abortRequested || (t.owner != null && t.owner.isCancelled());
                stopped = t.stopRequested;
                long current = System.nanoTime();
                // Measured from TerminalTask construction, which happens just after the process
                // starts.
                timedOut = (current - t.started) / 1_000_000L >= timeout;
                // Counts as a stall only when no other cause applies. lastOutputAt is set by
                // TerminalTask.append, so the swallowed PID marker line does not count as output.
                stalled = !cancelled && !stopped && !timedOut && idle > 0 && (current - t.lastOutputAt) / 1_000_000L >= idle;
                if(cancelled || stopped || timedOut || stalled) { terminate(t.process, t.capture, t.windows, t.root, t.grouped); break; }
            }
            // A stop whose kill ended the process before the next poll is still its cause.
            if(!cancelled && !timedOut && !stalled) stopped = t.stopRequested;
            // After a kill, waits up to 3 s for the exit. An exit code is recorded only if the
            // process actually ended.
            boolean exited = waitExit(t.process, 3000);
            // done lets the reader return once available() reaches zero, and the join is bounded
            // to 2 s so a reader still receiving data cannot hold the supervisor.
            t.capture.done = true; t.reader.join(2000);
            try { t.process.getInputStream().close(); } catch(IOException ignored) {}
            // Passes null when the process is still alive, which leaves exitCode at its MIN_VALUE
            // "none" sentinel.
            t.finish(exited ? t.process.exitValue() : null, timedOut, stalled, cancelled, stopped);
        } catch(Exception ignored) {
            terminate(t.process, t.capture, t.windows, t.root, t.grouped); t.capture.done = true;
            t.finish(null, timedOut, stalled, cancelled, stopped);
        }
    }
    private JSONObject readTerminal(JSONObject args) throws Exception {
        String id = args.isNull("task_id") ? "" : args.getString("task_id");
        // An empty id means "list tasks". An id made only of whitespace is refused.
        if(!id.isEmpty() && id.trim().isEmpty()) throw new IOException("task_id需为非空文本");
        int wait = args.isNull("wait_ms") ? 0 : args.getInt("wait_ms");
        if(wait < 0 || wait > READ_WAIT_MAX) throw new IOException("wait_ms需为0–" + READ_WAIT_MAX);
        if(id.isEmpty()) {
            // Pruning and listing happen under taskLock, so the list matches the map at one
            // moment.
            JSONArray list = new JSONArray(); synchronized(taskLock) { pruneTasks(); for(TerminalTask t : tasks.values()) list.put(t.brief()); }
            return new JSONObject().put("tasks", list);
        }
        // Only the lookup holds taskLock. The possibly long wait in read locks the task alone, so
        // other callers that need taskLock are not blocked.
        TerminalTask task; synchronized(taskLock) { pruneTasks(); task = tasks.get(id); }
        if(task == null) throw new IOException("未知后台任务 " + id + "；省略 task_id 可列出已有任务");
        Snapshot snapshot = task.read(wait);
        // The state object is copied through toString before output and dropped are added to it.
        return new JSONObject(snapshot.state.toString()).put("task_id", id).put("output", snapshot.output).put("dropped", snapshot.missed);
    }
    private JSONObject stopTerminal(JSONObject args) throws Exception {
        String id = args.isNull("task_id") ? "" : args.getString("task_id"); if(id.trim().isEmpty()) throw new IOException("task_id需为非空文本");
        TerminalTask task; synchronized(taskLock) { pruneTasks(); task = tasks.get(id); }
        if(task == null) throw new IOException("未知后台任务 " + id);
        // stopRequested is set under the task's monitor together with the running check. terminate
        // is then called here directly, so a stop does not wait for the supervisor's next poll.
        boolean wasRunning; synchronized(task) { wasRunning = task.running; task.stopRequested = true; }
        if(wasRunning) terminate(task.process, task.capture, task.windows, task.root, task.grouped);
        // Give the supervisor up to 5 seconds to record the exit.
        long deadline = System.currentTimeMillis() + 5000; while(task.running && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // read(0) returns whatever output remains. If finish has already run, the decoder is also
        // flushed.
        Snapshot snapshot = task.read(0);
        // stopped is true if finish recorded a stop, or if the process was still running when the
        // stop arrived.
        return new JSONObject(snapshot.state.toString()).put("task_id", id).put("stopped", snapshot.state.optBoolean("stopped") || wasRunning)
                .put("output", snapshot.output).put("dropped", snapshot.missed);
    }
    // Marks the running background tasks owned by this control for termination
    // by their supervisors.
    public void cancelBackground(AiRunControl control) {
        // Only flags are set here. Each supervisor notices abortRequested within a poll and
        // performs the kill itself.
        synchronized(taskLock) { for(TerminalTask t : tasks.values()) if(t.owner == control && t.running) t.abortRequested = true; }
    }
    private JSONObject terminal(JSONObject args, File workspace, AiRunControl control) throws Exception {
        // The command must not be blank, must be at most 32000 chars and must contain no NUL.
        String command = args.getString("command"); if(command.trim().isEmpty() || command.length() > 32000 || command.indexOf(0) >= 0) throw new IOException("命令需为1–32000字符的非空文本");
        boolean background = args.optBoolean("background", false);
        // Defaults and ranges depend on mode: foreground defaults to 30000 ms within 100–120000,
        // background to 600000 ms within 1000–3600000.
        int timeout = background ? (args.isNull("timeout_ms") ? BG_DEFAULT_TIMEOUT : args.getInt("timeout_ms")) : (args.isNull("timeout_ms") ? 30_000 : args.getInt("timeout_ms"));
        if(background ? timeout < 1000 || timeout > BG_MAX_TIMEOUT : timeout < 100 || timeout > 120_000) throw new IOException(background ? "后台任务 timeout_ms需为1000–" + BG_MAX_TIMEOUT : "timeout_ms需为100–120000");
        int idle = args.isNull("idle_timeout_ms") ? 15000 : args.getInt("idle_timeout_ms");
        // An idle timeout of 0 disables stall detection. Any other value must lie in 100–120000
        // ms.
        if(idle != 0 && (idle < 100 || idle > 120000)) throw new IOException("idle_timeout_ms需为0(关闭)或100–120000");
        // cwd is confined by the same path rules as file tools and must be an existing directory.
        File cwd = path(workspace, optional(args,"cwd",".")); if(!cwd.isDirectory()) throw new IOException("cwd不是有效目录");
        // Windows is detected by an os.name containing "win", and Android by the Dalvik VM name.
        // root is accepted only on Android.
        boolean windows = System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win"), android = System.getProperty("java.vm.name","").equals("Dalvik"), root = args.optBoolean("root", false);
        if(root && !android) throw new IOException("root参数仅Android可用");
        // Both background limits are checked after pruning and before any process starts, so a
        // refused request leaves nothing running.
        if(background) synchronized(taskLock) { pruneTasks(); int running = 0; for(TerminalTask t : tasks.values()) if(t.running) running++;
            if(running >= BG_MAX_RUNNING) throw new IOException("后台任务已达 " + BG_MAX_RUNNING + " 个运行上限，请先 read_terminal 查看或 stop_terminal 停止");
            if(tasks.size() >= BG_MAX_TASKS) throw new IOException("后台任务记录已达 " + BG_MAX_TASKS + " 个上限，请先停止任务或等待旧任务清理"); }
        String shell = android ? "/system/bin/sh" : "sh";
        // Run the shell in its own session when a setsid binary exists, so it and
        // its child processes can be killed as one group.
        String setsid = android ? "/system/bin/setsid" : "/usr/bin/setsid";
        // Group killing is used only off Windows and only when the setsid file exists at that
        // fixed path.
        boolean processGroup = !windows && new File(setsid).isFile();
        List<String> commandLine;
        // On Windows, PowerShell switches its output to UTF-8 and prints the PID marker with $PID
        // before running the command.
        if(windows) commandLine = Arrays.asList("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; Write-Output ('__AUTOGG_PID__' + $PID); " + command);
        else { String prefixed = "printf '__AUTOGG_PID__%s\\n' \"$$\"; " + command; commandLine = root ? Arrays.asList("su","-c","cd " + quote(cwd.getPath()) + " && " + (processGroup ? setsid + " " : "") + shell + " -c " + quote(prefixed)) : processGroup ? Arrays.asList(setsid,shell,"-c",prefixed) : Arrays.asList(shell,"-c",prefixed); }
        // On other platforms the script prints the marker with $$ first. For root, the quoted cd
        // and the optional setsid are wrapped into su -c with the script quoted again. The
        // checkpoint runs before the process starts, and the timer starts from it.
        if(control != null) control.checkpoint(); long started = System.nanoTime();
        // stderr is merged, so one reader sees all output in order.
        Process process = new ProcessBuilder(commandLine).directory(cwd).redirectErrorStream(true).start();
        String shellName = windows ? "powershell" : (root ? "su" : "sh");
        // Background output goes to the task's buffer; foreground output stays in
        // the capture itself.
        TerminalTask task;
        Capture capture;
        // A task exists only for background runs. Its id is taken before the task is registered.
        task = background ? new TerminalTask(nextTaskId(), command, cwd.getPath(), shellName, process, control, windows, root, processGroup) : null;
        // Given a task, the capture forwards bytes to its ring buffer. Without one it keeps them
        // itself.
        capture = new Capture(process.getInputStream(), task);
        if(task != null) task.capture = capture;
        // The daemon reader does not keep the JVM alive on exit.
        Thread reader = new Thread(capture, "autogg-terminal-output"); reader.setDaemon(true); reader.start();
        if(task != null) {
            // reader is set before the task is published, so the supervisor and stop_terminal find
            // it filled in.
            task.reader = reader; synchronized(taskLock) { tasks.put(task.id, task); }
            Thread supervisor = new Thread(() -> supervise(task, timeout, idle), "autogg-terminal-task"); supervisor.setDaemon(true); supervisor.start();
            // Returns immediately with duration 0. The supervisor enforces timeout and idle from
            // here on.
            return new JSONObject().put("workspace", workspace.getPath()).put("cwd", cwd.getPath()).put("shell", shellName).put("background", true)
                    .put("task_id", task.id).put("running", true).put("command", command.length()>300 ? command.substring(0,300) : command).put("duration_ms", 0);
        }
        // Foreground runs are polled here with the same causes as supervise, except stop.
        boolean timedOut = false, cancelled = false, stalled = false;
        try {
            while(!waitExit(process, 50)) {
                cancelled = control != null && control.isCancelled();
                long current = System.nanoTime(); timedOut = (current - started) / 1_000_000L >= timeout;
                // Uses the capture's own lastOutputAt, which Capture.append updates for each
                // forwarded chunk.
                stalled = !cancelled && !timedOut && idle > 0 && (current - capture.lastOutputAt) / 1_000_000L >= idle;
                if(cancelled || timedOut || stalled) { terminate(process, capture, windows, root, processGroup); break; }
            }
            // A killed process gets 3 s to exit. The reader is then told to finish and joined for
            // up to 2 s before output is collected.
            boolean exited = waitExit(process, 3000); capture.done=true; reader.join(2000);
            return new JSONObject().put("workspace",workspace.getPath()).put("cwd",cwd.getPath()).put("shell",shellName).put("exit_code",exited ? process.exitValue() : JSONObject.NULL)
                    .put("output",capture.value()).put("truncated",capture.truncated).put("timed_out",timedOut).put("stalled",stalled).put("cancelled",cancelled).put("duration_ms",(System.nanoTime()-started)/1_000_000);
        } finally {
            // The shell exiting does not imply its children closed the output pipe. Always
            // terminate a live process before abandoning the capture, also on failure.
            if(alive(process)) terminate(process, capture, windows, root, processGroup);
            // Closing the stream releases the pipe even when descendants still hold the write end.
            capture.done=true; process.getInputStream().close();
        } }
    // Background task state: a ring buffer holding the last OUTPUT_LIMIT bytes and
    // an incremental decoder, so UTF-8 sequences split across reads decode intact.
    private static final class TerminalTask {
        /**
         * All fields are fixed at start except the volatile status fields below, which are changed
         * by the reader, the supervisor and stop_terminal.
         */
        final String id, command, cwd, shell; final Process process; final AiRunControl owner;
        final boolean windows, root, grouped; final long started = System.nanoTime();
        /**
         * The 65536-byte buffer is indexed by absolute byte position modulo its size. The decoder
         * persists across reads so partial characters carry over.
         */
        final byte[] buffer = new byte[OUTPUT_LIMIT]; final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        Capture capture;
        /**
         * total counts every byte ever appended and readOffset is the absolute position of the
         * next read. exitCode MIN_VALUE means no exit code. version changes on each append or
         * finish to wake waiting readers.
         */
        volatile long total, readOffset, lastOutputAt = System.nanoTime(), durationMs; int version; volatile int exitCode = Integer.MIN_VALUE; volatile boolean running = true, timedOut, stalled, cancelled, truncated; volatile boolean stopRequested, abortRequested, stopped; volatile long finishedAt; Thread reader;
        TerminalTask(String id, String command, String cwd, String shell, Process process, AiRunControl owner, boolean windows, boolean root, boolean grouped) { this.id = id; this.command = command; this.cwd = cwd; this.shell = shell; this.process = process; this.owner = owner; this.windows = windows; this.root = root; this.grouped = grouped; }
        /**
         * Called by Capture through its sink while holding the task's monitor, so it never
         * interleaves with read.
         */
        synchronized void append(byte[] input, int count) {
            for(int i = 0; i < count; i++) {
                // Before a slot is overwritten, the byte it holds (position total - 65536) is
                // checked. If that byte has not been read, truncated is set. Example: with
                // readOffset 0, writing byte 65536 overwrites unread byte 0.
                if(total >= OUTPUT_LIMIT && total - OUTPUT_LIMIT >= readOffset) truncated = true;
                buffer[(int)(total % OUTPUT_LIMIT)] = input[i]; total++;
            }
            // notifyAll wakes a read waiting for new output.
            lastOutputAt = System.nanoTime(); version++; notifyAll();
        }
        synchronized Snapshot read(int waitMs) throws InterruptedException {
            // wait releases the monitor, so append and finish can run and change version. The loop
            // ends on new output, on the task finishing, or at the deadline.
            if(waitMs > 0) { int seen = version; long deadline = System.currentTimeMillis() + waitMs; while(running && version == seen) { long left = deadline - System.currentTimeMillis(); if(left <= 0) break; wait(left); } }
            // oldest is the first byte still held. Example: total 70000 with readOffset 1000 gives
            // oldest 4464, so missed is true and 65536 bytes are returned.
            long oldest = Math.max(0, total - OUTPUT_LIMIT), start = Math.max(readOffset, oldest); boolean missed = readOffset < oldest;
            int size = (int)(total - start); byte[] chunk = new byte[size];
            for(int i = 0; i < size; i++) chunk[i] = buffer[(int)((start + i) % OUTPUT_LIMIT)];
            // After a gap, any partial sequence held by the decoder no longer continues, so it is
            // reset.
            readOffset = total; if(missed) decoder.reset();
            // UTF-8 never decodes to more chars than bytes, so the chunk size plus a small margin
            // is enough room.
            CharBuffer chars = CharBuffer.allocate(size + 8);
            // End of input is signalled only after the task has finished. Only then is the decoder
            // flushed and reset for any later reads.
            // Bytes of a character that is not complete yet stay unread for the next call.
            ByteBuffer pending = ByteBuffer.wrap(chunk); decoder.decode(pending, chars, !running); readOffset -= pending.remaining(); if(!running) { decoder.flush(chars); decoder.reset(); } chars.flip();
            String text = chars.toString();
            // Commands longer than 300 chars are cut. duration_ms is live while running and fixed
            // by finish afterwards.
            JSONObject state = new JSONObject().put("command", command.length()>300 ? command.substring(0,300) : command).put("cwd", cwd).put("shell", shell)
                    .put("running", running).put("exit_code", exitCode == Integer.MIN_VALUE ? JSONObject.NULL : exitCode).put("timed_out", timedOut)
                    .put("stalled", stalled).put("cancelled", cancelled).put("stopped", stopped).put("truncated", truncated)
                    .put("duration_ms", running ? (System.nanoTime() - started) / 1_000_000L : durationMs);
            return new Snapshot(text, missed, state);
        }
        /**
         * A shorter summary for task listings, with commands cut at 200 chars.
         */
        synchronized JSONObject brief() { return new JSONObject().put("task_id", id).put("command", command.length()>200 ? command.substring(0,200) : command)
                .put("running", running).put("exit_code", exitCode == Integer.MIN_VALUE ? JSONObject.NULL : exitCode)
                .put("duration_ms", running ? (System.nanoTime() - started) / 1_000_000L : durationMs); }
        /**
         * Sets every result field under the monitor, then bumps version and notifies so a waiting
         * read returns at once. finishedAt starts the retention period used by pruneTasks.
         */
        synchronized void finish(Integer code, boolean timedOutValue, boolean stalledValue, boolean cancelledValue, boolean stoppedValue) {
            running = false; exitCode = code == null ? Integer.MIN_VALUE : code; timedOut = timedOutValue; stalled = stalledValue;
            cancelled = cancelledValue; stopped = stoppedValue; durationMs = (System.nanoTime() - started) / 1_000_000L; finishedAt = System.nanoTime(); version++; notifyAll();
        }
    }
    /**
     * Holds the decoded text, whether unread bytes were overwritten, and a state object for the
     * JSON reply.
     */
    private static final class Snapshot { final String output; final boolean missed; final JSONObject state; Snapshot(String output, boolean missed, JSONObject state){this.output=output;this.missed=missed;this.state=state;} }
    /**
     * Drains one process's merged output on its own thread. It strips the PID marker line and
     * sends the rest to the task buffer or to its own buffer.
     */
    private static final class Capture implements Runnable {
        final InputStream input; final TerminalTask sink;
        /**
         * output is used only without a sink. pid stays empty until the marker is seen.
         * lastOutputAt drives foreground stall detection.
         */
        final ByteArrayOutputStream output = new ByteArrayOutputStream(); volatile boolean truncated, done; volatile String pid = ""; volatile long lastOutputAt = System.nanoTime();
        Capture(InputStream input) { this(input, null); }
        Capture(InputStream input, TerminalTask sink) { this.input = input; this.sink = sink; }
        /**
         * Polls available() instead of blocking in read, so setting done can end the loop even
         * while descendants keep the pipe open.
         */
        @Override public void run() {
            try { ByteArrayOutputStream first = new ByteArrayOutputStream(); byte[] b=new byte[4096]; boolean captured = false;
                for(;;) {
                    // With ready greater than 0, the read below does not block.
                    int ready = input.available();
                    if(ready==0) {
                        if(done) {
                            // Short output without a trailing newline would otherwise never
                            // be emitted; flush exactly the bytes already buffered.
                            if(!captured) append(first.toByteArray(), first.size());
                            return;
                        }
                        Thread.sleep(10); continue;
                    }
                    // A negative count means end of stream. start marks how much of this chunk
                    // went into marker detection.
                    int n=input.read(b,0,Math.min(b.length,ready)); if(n<0) return; int start=0;
                    // The first line, up to a newline or 128 bytes, is checked for the marker. A
                    // match records the PID and drops the line from the output. Anything else is
                    // forwarded unchanged as normal output.
                    if(!captured) { for(; start<n && !captured; start++) { int v=b[start]&255; first.write(v); if(v==10 || first.size()>=128) { String line=new String(first.toByteArray(), StandardCharsets.UTF_8).trim(); if(line.matches("__AUTOGG_PID__[0-9]+")) pid=line.substring(14); else append(first.toByteArray(), first.size()); captured=true; } } }
                    // The rest of the chunk after the first line is forwarded as is.
                    if(start<n) append(Arrays.copyOfRange(b,start,n),n-start);
                }
            } catch(IOException ignored) {} catch(InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        /**
         * Foreground capture keeps the first 65536 bytes and sets truncated for the rest, whereas
         * the background ring buffer keeps the last ones.
         */
        private synchronized void append(byte[] b, int count) { lastOutputAt = System.nanoTime(); if(sink != null) { sink.append(b, count); return; } int c=Math.min(count,OUTPUT_LIMIT-output.size()); output.write(b,0,c); if(c<count) truncated=true; }
        /**
         * Decodes with the String constructor, which replaces malformed UTF-8 instead of throwing.
         */
        synchronized String value() { return new String(output.toByteArray(), StandardCharsets.UTF_8); }
    }
}

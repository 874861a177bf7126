/*
 * Runs one background job per helper project: a g++ build of jni/src, a root run of the built
 * program, or a test pass that builds, then compiles and runs each tests source. The tool entry
 * point and the public methods start jobs, stop them and read their state. Every Job lives in the
 * jobs map and is read and changed under this instance's monitor, while the worker thread takes
 * that monitor only briefly, so stop can kill the child and then wait for the thread. Each job
 * truncates runtime/run.log and appends every step's output to it. A test pass ends by atomically
 * writing test-report.json, stamped with the sources' digest, which report compares against the
 * current sources.
 */
package com.zennetec.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds, runs and tests a helper project's native sources. The phone build uses the app's own
 * offline compiler; here the machine's g++ builds runtime/bin/helper from jni/src. The program runs
 * as root through su with --driver and --touch and logs into runtime/run.log. One job (build, run
 * or test) per project at a time; while it lasts the project's sources can't be saved nor the
 * project deleted. SystemTools locks on this instance around assertEditable and its own write.
 */
public class HelperRuntime {
    /**
     * Schemas for the four tools the model may call; their names must match handles and the switch
     * in execute, and the JSON is parsed once when the class loads.
     */
    public static final JSONArray TOOLS = new JSONArray("""
[
 {"type":"function","function":{"name":"get_helper_runtime","description":"查询辅助工程原生程序的编译、运行或测试状态，返回 state、退出码、说明和日志末尾。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"辅助工程编号"}},"required":["project_id"]}}},
 {"type":"function","function":{"name":"control_helper_runtime","description":"编译(build)、运行(run)或停止(stop)辅助工程的原生程序。build/run 在后台执行并立即返回，用 get_helper_runtime 查看结果；run 在未编译或源码修改后先编译。kVerified = false 的程序以 78 退出，不初始化驱动或输入。同一工程同时只允许一个任务，任务进行中不能保存源码或删除工程。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"辅助工程编号"},"action":{"type":"string","enum":["build","run","stop"]},"driver":{"type":"string","description":"驱动名称，默认 auto"},"touch":{"type":"boolean","description":"是否启用触摸，默认 true"}},"required":["project_id","action"]}}},
 {"type":"function","function":{"name":"test_helper_project","description":"编译辅助源码，再逐个编译并运行 tests 目录下的测试（退出码0为通过），等待结束后返回测试报告。报告记录源码摘要，源码修改后失效；测试通过不代表游戏内效果已验证。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"辅助工程编号"}},"required":["project_id"]}}},
 {"type":"function","function":{"name":"get_helper_test_report","description":"读取最近一次源码测试报告；测试后源码有修改时 state 为 stale、passed 为 false。","parameters":{"type":"object","properties":{"project_id":{"type":"string","description":"辅助工程编号"}},"required":["project_id"]}}}
]""");
    /**
     * LOG_TAIL is the number of run.log bytes that status returns; OUTPUT_LIMIT is the number of
     * characters kept from the end of each test result's output.
     */
    private static final int LOG_TAIL = 8192, OUTPUT_LIMIT = 4000;
    /**
     * Milliseconds: each g++ call gets 300 s, and each test binary run gets 30 s before it is
     * killed and counted as exit code -1.
     */
    private static final long COMPILE_TIMEOUT = 300_000, TEST_TIMEOUT = 30_000;

    /** A project's current or last job. state: idle, building, built, running, unverified, exited, stopped, testing, passed, failed. */
    private static final class Job {
        /**
         * state and detail are what status shows; action is the job that set busy and picks the
         * wording of the busy message.
         */
        String state = "idle", detail = "", action = "";
        /**
         * busy is the one-job-per-project guard and is set and cleared only under the monitor;
         * stopping is volatile because the worker reads it without the lock; pid is non-zero only
         * once the root program has started, and process is the current child, either g++, a test
         * binary or su.
         */
        Integer exitCode; long pid; boolean busy; volatile boolean stopping; Process process; Thread thread;
    }

    private final HelperProjects projects;
    private final SuShell su;
    /**
     * One entry per project that has ever started a job, kept after the job ends so status reports
     * the last outcome; deleteProject removes it.
     */
    private final Map<String, Job> jobs = new HashMap<>();

    public HelperRuntime(HelperProjects projects, SuShell su) { this.projects = projects; this.su = su; }

    public static boolean handles(String name) { return Arrays.asList("get_helper_runtime", "control_helper_runtime", "test_helper_project", "get_helper_test_report").contains(name); }

    /**
     * Every tool needs project_id; build and run return at once, while a test blocks the calling
     * thread until the whole pass ends.
     */
    public JSONObject execute(String name, JSONObject args, AiAgent.StreamSink progress) throws Exception {
        String id = args.getString("project_id");
        switch (name) {
            case "get_helper_runtime": return status(id);
            case "get_helper_test_report": return report(id);
            // The driver and touch values are unused on the test path; join waits through every
            // compile and test timeout before the fresh report is read.
            case "test_helper_project": start(id, "test", "auto", true, progress).join(); return report(id);
            case "control_helper_runtime": {
                String action = args.getString("action");
                if (action.equals("stop")) return stop(id);
                if (!action.equals("build") && !action.equals("run")) throw new Exception("action 需为 build、run 或 stop");
                return submit(id, action, args.optString("driver", "auto"), args.optBoolean("touch", true));
            }
            default: throw new Exception("未知工具: " + name);
        }
    }

    /**
     * An unknown id gets a throwaway idle Job, so a project that never ran reads as idle with no
     * exit code; built reflects whether bin/helper exists on disk, not the job state.
     */
    public synchronized JSONObject status(String id) throws Exception {
        File folder = projects.runtimeFolder(id);
        Job job = jobs.getOrDefault(id, new Job());
        JSONObject status = new JSONObject().put("available", true).put("project_id", id).put("state", job.state).put("busy", job.busy)
                .put("action", job.action).put("detail", job.detail).put("exit_code", job.exitCode == null ? JSONObject.NULL : job.exitCode)
                .put("built", new File(folder, "bin/helper").isFile()).put("log", tail(new File(folder, "run.log")));
        // The pid is shown only while the root program is running, because finish resets it to 0.
        if (job.busy && job.pid > 0) status.put("pid", job.pid);
        return status;
    }

    /**
     * Passes no progress sink, so the status returned is the building or testing state start has
     * just set.
     */
    public JSONObject submit(String id, String action, String driver, boolean touch) throws Exception {
        start(id, action, driver, touch, null);
        return status(id);
    }

    /**
     * The first kill runs under the lock, with an empty signal so kill sends its default; the
     * joins run outside the lock, because the worker needs the monitor to publish its process and
     * finish. If the thread is still alive after 5 s, a -9 kill and a second 5 s wait follow, and
     * status is returned whether or not the job has ended.
     */
    public JSONObject stop(String id) throws Exception {
        Job job; Thread thread;
        synchronized (this) {
            job = jobs.get(id);
            if (job == null || !job.busy) return status(id);
            // thread is never null here: start sets busy and thread within one synchronized call.
            job.stopping = true; thread = job.thread;
            kill(job, "");
        }
        thread.join(5000);
        if (thread.isAlive()) { synchronized (this) { kill(job, "-9"); } thread.join(5000); }
        return status(id);
    }

    /**
     * Not synchronized, because it only reads the report file and hashes the sources.
     */
    public JSONObject report(String id) throws Exception {
        File file = new File(projects.runtimeFolder(id), "test-report.json");
        if (!file.isFile()) return new JSONObject().put("project_id", id).put("state", "not_tested").put("passed", false).put("gameplay_verified", false);
        // The same check HelperProjects applies to the exported report.
        JSONObject report = new JSONObject(Files.readString(file.toPath()));
        boolean current = report.optString("source_digest").equals(HelperValidation.digest(projects.workspace(id)));
        report.put("current", current);
        // A report made for other sources no longer counts, so it is reported as stale and not
        // passed even if every test had passed.
        if (!current) report.put("state", "stale").put("passed", false);
        return report;
    }

    /**
     * The busy check and the write happen under one hold of the monitor, so no job can start in
     * between.
     */
    public synchronized JSONObject saveSource(String id, String path, String content) throws Exception {
        assertEditable(id);
        JSONObject saved = projects.writeSource(id, path, content);
        // The old program no longer matches the sources, so the next run builds first.
        Files.deleteIfExists(new File(projects.runtimeFolder(id), "bin/helper").toPath());
        return saved;
    }

    /**
     * Dropping the job entry makes a later project with the same id start out idle.
     */
    public synchronized JSONObject deleteProject(String id) throws Exception {
        assertEditable(id);
        JSONObject deleted = projects.delete(id);
        jobs.remove(id);
        return deleted;
    }

    /**
     * The monitor is reentrant, so SystemTools can hold it around this check and its own write,
     * and no job can start until it lets go.
     */
    public synchronized void assertEditable(String id) throws Exception {
        Job job = jobs.get(id);
        if (job != null && job.busy) throw new Exception(busy(job));
    }

    private static String busy(Job job) {
        // Any action other than test or run, meaning build, gets the compiling wording.
        return "辅助程序正在" + (job.action.equals("test") ? "测试" : job.action.equals("run") ? "运行" : "编译") + "，请等待结束或先停止";
    }

    /**
     * Runs under the monitor: it validates the request, claims the job, truncates the log and
     * starts the worker thread, which is returned so a caller can join it.
     */
    private synchronized Thread start(String id, String action, String driver, boolean touch, AiAgent.StreamSink sink) throws Exception {
        if (!Arrays.asList("build", "run", "test").contains(action)) throw new Exception("未知操作: " + action);
        // The driver name goes unquoted into the su command in run, so it is limited to 1–40
        // letters, digits, underscores, dots and dashes.
        if (driver == null || !driver.matches("[A-Za-z0-9_.-]{1,40}")) throw new Exception("驱动名称无效");
        File workspace = projects.workspace(id), folder = projects.runtimeFolder(id), log = new File(folder, "run.log");
        Job job = jobs.computeIfAbsent(id, key -> new Job());
        if (job.busy) throw new Exception(busy(job));
        // Resetting stopping matters because the Job object is reused from the last job on this
        // project.
        job.busy = true; job.stopping = false; job.exitCode = null; job.pid = 0; job.action = action;
        job.state = action.equals("test") ? "testing" : "building"; job.detail = action.equals("test") ? "正在测试" : "正在编译";
        // Truncates run.log so status and the log only show this job's output.
        Files.write(log.toPath(), new byte[0]);
        job.thread = new Thread(() -> {
            try {
                if (action.equals("test")) test(id, job, workspace, folder, log, sink);
                else {
                    File program = new File(folder, "bin/helper");
                    // run builds first when bin/helper is missing, which saveSource ensures after
                    // any source change; build always rebuilds.
                    if (action.equals("build") || !program.isFile()) {
                        SuShell.Result built = build(job, workspace, folder, log);
                        if (built.exitCode != 0) { finish(job, "failed", "编译失败，退出码 " + built.exitCode, built.exitCode); return; }
                        if (action.equals("build")) { finish(job, "built", "编译完成", 0); return; }
                    }
                    run(job, workspace, program, log, driver, touch);
                }
            } catch (Exception error) {
                // exec and run throw once stopping is set, so a stop ends here as stopped, with no
                // exit code, rather than as failed.
                finish(job, job.stopping ? "stopped" : "failed", job.stopping ? "已停止" : String.valueOf(error.getMessage()), null);
            }
        }, "autogg-helper-" + action);
        // A daemon thread does not keep the process alive on exit.
        job.thread.setDaemon(true);
        job.thread.start();
        return job.thread;
    }

    private synchronized void finish(Job job, String state, String detail, Integer exitCode) {
        // Clearing pid and process makes status stop showing a pid and keeps a later kill from
        // aiming at an ended child.
        job.state = state; job.detail = detail; job.exitCode = exitCode; job.busy = false; job.process = null; job.pid = 0;
    }

    private void kill(Job job, String signal) {
        // Once the root program has started, its pid is signalled through su, since the app cannot
        // signal a root process itself; before that, the app's own g++ or test child is destroyed
        // directly.
        if (job.pid > 0) su.runOnce("kill " + signal + " " + job.pid, 5000);
        else if (job.process != null) job.process.destroyForcibly();
    }

    /** Compiles jni/src/**.cpp (and .c as C) into runtime/bin/helper. */
    private SuShell.Result build(Job job, File workspace, File folder, File log) throws Exception {
        File program = new File(folder, "bin/helper");
        // Deleting the old program first means a failed build leaves none, so status shows built
        // as false.
        if (!program.getParentFile().isDirectory() && !program.getParentFile().mkdirs()) throw new IOException("无法创建运行目录");
        Files.deleteIfExists(program.toPath());
        List<String> cpp = new ArrayList<>(), c = new ArrayList<>();
        Path base = workspace.toPath(), sources = base.resolve("jni/src");
        if (Files.isDirectory(sources)) try (Stream<Path> walk = Files.walk(sources)) {
            // Sorted workspace-relative paths keep the command stable; files other than .cpp and
            // .c are skipped.
            walk.filter(Files::isRegularFile).map(p -> base.relativize(p).toString()).sorted()
                .forEach(p -> { if (p.endsWith(".cpp")) cpp.add(p); else if (p.endsWith(".c")) c.add(p); });
        }
        if (cpp.isEmpty() && c.isEmpty()) throw new Exception("jni/src 下没有可编译的源码");
        // Source paths are relative to the workspace, which exec uses as the working directory, as
        // is -Ijni/include.
        List<String> command = new ArrayList<>(Arrays.asList("g++", "-std=c++17", "-Ijni/include", "-o", program.getPath()));
        command.addAll(cpp);
        // -x c applies to every later file, so the C files come after all the C++ ones; for
        // example a.cpp and b.c give "... -o bin/helper jni/src/a.cpp -x c jni/src/b.c".
        if (!c.isEmpty()) { command.addAll(Arrays.asList("-x", "c")); command.addAll(c); }
        return exec(job, workspace, log, COMPILE_TIMEOUT, command);
    }

    /** Runs one command in the app's own process, its output appended to the log; exit code -1 on a timeout. */
    private SuShell.Result exec(Job job, File directory, File log, long timeoutMs, List<String> command) throws Exception {
        // Output goes to a file rather than a pipe, so the child never blocks on a full pipe while
        // waitFor runs; one step runs at a time per folder, so the fixed name does not clash.
        File output = new File(log.getParentFile(), "step.log");
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).redirectOutput(output).start();
        // Publishing the process under the lock lets stop destroy it; a stop that arrived before
        // this point is applied at once.
        synchronized (this) { job.process = process; if (job.stopping) process.destroyForcibly(); }
        boolean done = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        // The timed-out child is killed and awaited, so its step.log is complete before it is
        // read.
        if (!done) process.destroyForcibly().waitFor();
        String text = Files.readString(output.toPath()) + (done ? "" : "\n[超时，已终止]");
        Files.delete(output.toPath());
        Files.write(log.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The output is logged before the stop check, so the log keeps what the step printed
        // before it was stopped.
        if (job.stopping) throw new Exception("已停止");
        // A timeout reports -1, which is non-zero and so counts as a failed build or test.
        return new SuShell.Result(done ? process.exitValue() : -1, new ArrayList<>(Arrays.asList(text.split("\r?\n"))));
    }

    /** Starts the program as root; the shell prints its pid, then becomes the program. */
    private void run(Job job, File workspace, File program, File log, String driver, boolean touch) throws Exception {
        if (job.stopping) throw new Exception("已停止");
        // echo $$ prints the shell's pid, and exec then replaces the shell with the program, so
        // that pid is the program's own and kill reaches it. The program's output goes straight
        // into run.log through the shell, leaving only the pid line on the pipe.
        String command = "echo $$; exec " + quote(program.getPath()) + " --driver " + driver + " --touch " + (touch ? 1 : 0) + " >> " + quote(log.getPath()) + " 2>&1";
        Process process = new ProcessBuilder("su", "-c", command).directory(workspace).redirectErrorStream(true).start();
        // Closing stdin leaves su with no further commands to read.
        process.getOutputStream().close();
        // Blocks until the shell prints its pid, or until su exits without printing one.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        synchronized (this) {
            job.process = process;
            // A first line that is not a number means su printed something else or nothing at all,
            // so the root start failed.
            if (line == null || !line.trim().matches("\\d+")) { process.destroyForcibly(); throw new Exception("无法以 root 启动辅助程序: " + line); }
            job.pid = Long.parseLong(line.trim()); job.state = "running"; job.detail = "运行中，PID " + job.pid;
            // A stop that came while pid was still 0 could not signal the program, so the kill is
            // sent again now that the pid is known.
            if (job.stopping) kill(job, "");
        }
        // Waits outside the lock so stop and status can run meanwhile.
        int code = process.waitFor();
        // A stop takes precedence over the exit code; 78 marks an adapter that is not verified, 0
        // a normal exit, and any other code a failure.
        if (job.stopping) finish(job, "stopped", "已停止", code);
        else if (code == 78) finish(job, "unverified", "适配器未验证（kVerified = false），程序以 78 退出，未初始化驱动或输入", code);
        else finish(job, code == 0 ? "exited" : "failed", code == 0 ? "程序已退出" : "程序异常退出，退出码 " + code, code);
    }

    /** Builds, then compiles and runs each tests/*.cpp|c; exit code 0 passes. Writes runtime/test-report.json. */
    private void test(String id, Job job, File workspace, File folder, File log, AiAgent.StreamSink sink) throws Exception {
        // The digest is taken before building, which binds the report to the sources as they were
        // when the test began; saveSource cannot change them while the job is busy.
        String digest = HelperValidation.digest(workspace);
        progress(job, sink, id, "building", "编译辅助程序");
        JSONArray results = new JSONArray();
        SuShell.Result built = build(job, workspace, folder, log);
        boolean passed = built.exitCode == 0;
        if (!passed) results.put(result("jni/src", built));
        // Tests are looked for only after a successful build, and only as .cpp or .c files
        // directly in tests/, since listFiles does not recurse.
        File[] tests = passed ? new File(workspace, "tests").listFiles((dir, name) -> name.matches(".*\\.(cpp|c)")) : null;
        if (passed && (tests == null || tests.length == 0)) { passed = false; results.put(new JSONObject().put("name", "tests").put("passed", false).put("output", "tests 目录下没有测试")); }
        if (tests != null) {
            // Sorting gives a stable order for the run and for the report.
            Arrays.sort(tests);
            File binaries = new File(folder, "tests");
            if (!binaries.isDirectory() && !binaries.mkdirs()) throw new IOException("无法创建测试目录");
            for (File source : tests) {
                String name = "tests/" + source.getName();
                progress(job, sink, id, "testing", "测试 " + name);
                File binary = new File(binaries, source.getName().replaceAll("\\.(cpp|c)$", ""));
                // -x before each source sets its language, and -x none after it resets the
                // language for any later argument.
                SuShell.Result outcome = exec(job, workspace, log, COMPILE_TIMEOUT, Arrays.asList("g++", "-std=c++17", "-Ijni/include", "-x", name.endsWith(".c") ? "c" : "c++", name, "-x", "none", "-o", binary.getPath()));
                // A test that fails to compile is never run, and its compile outcome is recorded
                // as the result instead.
                if (outcome.exitCode == 0) outcome = exec(job, workspace, log, TEST_TIMEOUT, Arrays.asList(binary.getPath()));
                results.put(result(name, outcome));
                passed &= outcome.exitCode == 0;
            }
        }
        int count = 0;
        // Counts passed entries: a build that passes with 2 of 3 tests passing gives "测试失败 2/3",
        // and a failed build gives one jni/src entry, "测试失败 0/1".
        for (int index = 0; index < results.length(); index++) if (results.getJSONObject(index).getBoolean("passed")) count++;
        String state = passed ? "passed" : "failed", detail = (passed ? "测试通过 " : "测试失败 ") + count + "/" + results.length();
        JSONObject report = new JSONObject().put("project_id", id).put("source_digest", digest).put("state", state).put("passed", passed)
                .put("gameplay_verified", false).put("results", results).put("time", Instant.now().toString());
        // Writing to a temporary file and moving it atomically means a reader never sees a partial
        // report.
        File staged = new File(folder, "test-report.tmp");
        Files.write(staged.toPath(), report.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(staged.toPath(), new File(folder, "test-report.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // finish runs before the last progress event, so the sink's final state matches a job that
        // has already ended; progress leaves detail alone once busy is false.
        finish(job, state, detail, null);
        progress(job, sink, id, state, detail);
    }

    private static JSONObject result(String name, SuShell.Result outcome) {
        String output = outcome.joined();
        // Keeps the end of long output, where errors usually appear: 5000 characters become the
        // last 4000.
        return new JSONObject().put("name", name).put("passed", outcome.exitCode == 0).put("exit_code", outcome.exitCode)
                .put("output", output.length() > OUTPUT_LIMIT ? output.substring(output.length() - OUTPUT_LIMIT) : output);
    }

    private void progress(Job job, AiAgent.StreamSink sink, String id, String state, String detail) {
        // Once the job has finished, its final detail is no longer overwritten.
        synchronized (this) { if (job.busy) job.detail = detail; }
        if (sink == null) return;
        // A failing sink is ignored, so a broken stream cannot abort the test pass.
        try { sink.accept(new JSONObject().put("type", "helper_test_progress").put("project_id", id).put("state", state).put("detail", detail)); }
        catch (Exception ignored) { }
    }

    /**
     * Shell single-quoting: each embedded ' becomes '\'', so it's becomes 'it'\''s'.
     */
    private static String quote(String value) { return "'" + value.replace("'", "'\\''") + "'"; }

    private static String tail(File file) throws IOException {
        if (!file.isFile()) return "";
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Reads at most the last LOG_TAIL bytes: a 10000-byte log is read from byte 1808.
            long start = Math.max(0, in.length() - LOG_TAIL);
            byte[] data = new byte[(int) (in.length() - start)];
            in.seek(start); in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}

package com.zennetec.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Root shell. run() reuses one long-lived su process, so consecutive commands share its start-up
 * cost; runOnce() starts a fresh su for commands that must not disturb it. Standard error is
 * merged into the output lines.
 */
public class SuShell {
    public static final class Result {
        public final int exitCode;
        public final List<String> lines;
        public Result(int exitCode, List<String> lines) { this.exitCode = exitCode; this.lines = Collections.unmodifiableList(lines); }
        public String joined() { return String.join("\n", lines); }
    }

    private static final String EOF = "\u0000EOF";
    private Process shell;
    private OutputStream input;
    private LinkedBlockingQueue<String> output;
    private String marker;

    public synchronized Result run(String cmd, int timeoutMs) {
        List<String> lines = new ArrayList<>();
        try {
            if (shell == null || !shell.isAlive()) start();
            // The command reads no standard input, so it cannot swallow the lines that follow it.
            // The marker ends the reply; text before it on the same line is the command's last
            // line without a newline.
            input.write(("{ " + cmd + "\n} </dev/null; printf '%s%d\\n' " + marker + " $?\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            while (true) {
                String line = output.poll(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (line == null || line.equals(EOF)) break;
                int at = line.indexOf(marker);
                if (at < 0) { lines.add(line); continue; }
                if (at > 0) lines.add(line.substring(0, at));
                return new Result(Integer.parseInt(line.substring(at + marker.length()).trim()), lines);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | NumberFormatException ignored) {
        }
        // A timeout or a dead shell leaves the stream out of step, so the shell is replaced on the
        // next call.
        kill();
        return new Result(-1, lines);
    }

    public Result runOnce(String cmd, long timeoutMs) {
        Process process = null;
        try {
            process = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try { for (int n; (n = in.read(buffer)) != -1; ) synchronized (bytes) { bytes.write(buffer, 0, n); } } catch (IOException ignored) {}
            }, "autogg-su-once");
            reader.setDaemon(true); reader.start();
            boolean done = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!done) process.destroyForcibly();
            reader.join(1000);
            String text; synchronized (bytes) { text = bytes.toString(StandardCharsets.UTF_8); }
            List<String> lines = new ArrayList<>();
            if (!text.isEmpty()) Collections.addAll(lines, text.split("\r?\n", -1));
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
            return new Result(done ? process.exitValue() : -1, lines);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (process != null) process.destroyForcibly();
            return new Result(-1, new ArrayList<>());
        } catch (IOException e) {
            return new Result(-1, new ArrayList<>(Collections.singletonList(e.getMessage())));
        }
    }

    /** True when su grants a root shell. */
    public boolean available() {
        Result result = run("id -u", 5000);
        return result.exitCode == 0 && result.lines.contains("0");
    }

    public synchronized void kill() {
        if (shell != null) shell.destroyForcibly();
        shell = null; input = null; output = null;
    }

    private void start() throws IOException {
        shell = new ProcessBuilder("su").redirectErrorStream(true).start();
        input = shell.getOutputStream();
        marker = "__AUTOGG_" + UUID.randomUUID().toString().replace("-", "") + "__";
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        output = queue;
        InputStream in = shell.getInputStream();
        Thread reader = new Thread(() -> {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                for (int b; (b = in.read()) != -1; ) {
                    if (b == '\n') { queue.add(line.toString(StandardCharsets.UTF_8)); line.reset(); }
                    else if (b != '\r') line.write(b);
                }
            } catch (IOException ignored) {}
            if (line.size() > 0) queue.add(line.toString(StandardCharsets.UTF_8));
            queue.add(EOF);
        }, "autogg-su");
        reader.setDaemon(true); reader.start();
    }
}

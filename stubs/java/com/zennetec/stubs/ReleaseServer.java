/*
 * Stand-in for the release API (Gitee "releases/latest") that Updater reads. It serves the latest
 * release built from the APK files in a folder: the APK whose file name carries the highest version
 * (AutoGG-v1.2.3.apk) is the release, tag "v1.2.3"; the body is the folder's notes.txt if present.
 * The release lists the APK and an update.json manifest whose assets carry name, size, download URL
 * on this server and the SHA-256 of the file as it is at the time of the request.
 * Run by hand: java ... com.zennetec.stubs.ReleaseServer FOLDER [PORT], then start the app with
 * -Dautogg.gitee.api=http://127.0.0.1:PORT/releases/latest
 */
package com.zennetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseServer {
    private static final Pattern VERSION = Pattern.compile("(?i)autogg.*?v?(\\d+(?:\\.\\d+){1,2})\\.apk");
    private final File folder;
    private final HttpServer server;

    public ReleaseServer(File folder, int port) throws IOException {
        this.folder = folder.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    /** The value for -Dautogg.gitee.api. */
    public String api() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/releases/latest"; }

    /** The APK with the highest version in its name, or null. */
    private File latest() {
        File best = null; int[] bestVersion = null;
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) {
            Matcher m = VERSION.matcher(file.getName());
            if (!file.isFile() || !m.matches()) continue;
            String[] parts = m.group(1).split("\\.");
            int[] version = new int[3];
            for (int i = 0; i < parts.length; i++) version[i] = Integer.parseInt(parts[i]);
            if (bestVersion == null || java.util.Arrays.compare(version, bestVersion) > 0) { best = file; bestVersion = version; }
        }
        return best;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath(), base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/";
            File apk = latest();
            if (apk == null) { send(exchange, 404, new JSONObject().put("message", "Not Found").toString().getBytes(StandardCharsets.UTF_8), "application/json"); return; }
            Matcher m = VERSION.matcher(apk.getName()); m.matches();
            String tag = "v" + m.group(1);
            File notesFile = new File(folder, "notes.txt");
            String notes = notesFile.isFile() ? Files.readString(notesFile.toPath()) : "";
            if (path.endsWith("/releases/latest")) {
                JSONArray assets = new JSONArray()
                        .put(new JSONObject().put("name", apk.getName()).put("size", apk.length()).put("browser_download_url", base + apk.getName()))
                        .put(new JSONObject().put("name", "update.json").put("browser_download_url", base + "update.json"));
                send(exchange, 200, new JSONObject().put("tag_name", tag).put("name", "AutoGG " + tag).put("body", notes).put("assets", assets)
                        .toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/download/update.json")) {
                JSONObject asset = new JSONObject().put("name", apk.getName()).put("size", apk.length()).put("url", base + apk.getName()).put("sha256", sha256(apk));
                send(exchange, 200, new JSONObject().put("tag", tag).put("notes", notes).put("assets", new JSONArray().put(asset))
                        .toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                File file = path.startsWith("/download/") ? new File(folder, URLDecoder.decode(path.substring(10), StandardCharsets.UTF_8)) : null;
                if (file == null || !file.isFile() || !file.getParentFile().equals(folder)) send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain");
                else send(exchange, 200, Files.readAllBytes(file.toPath()), "application/vnd.android.package-archive");
            }
        } catch (Exception error) {
            try { send(exchange, 500, String.valueOf(error).getBytes(StandardCharsets.UTF_8), "text/plain"); } catch (IOException ignored) { }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] data, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        ReleaseServer server = new ReleaseServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8781);
        server.start();
        System.out.println("-Dautogg.gitee.api=" + server.api());
    }
}

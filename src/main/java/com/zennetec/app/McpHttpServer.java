/*
 * Serves MCP JSON-RPC over HTTP on the loopback interface and passes each parsed request body to
 * the manager's rpc method. start binds the listener, publishes the endpoint URL and running flag
 * on the manager, and runs a daemon accept thread that hands each socket to a small worker pool.
 * Each worker reads one request, checks it step by step (path, enabled flag, Host, Origin, token,
 * method, content types, protocol version, length), writes exactly one response and closes the
 * socket. close stops the accept thread, closes open sockets and shuts the pool down.
 */
package com.zennetec.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class McpHttpServer implements AutoCloseable {
    private final McpManager manager;
    /**
     * Set by start; close uses it both to stop accepting and to detect a repeated close.
     */
    private ServerSocket listener;
    private Thread acceptLoop;
    // Tracked so close() can interrupt in-flight requests.
    private final Set<Socket> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Four threads plus a queue of sixteen, so a seventeenth waiting request is rejected and its
     * socket dropped by the accept loop; daemon threads do not keep the JVM alive.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(16),
            r -> {
                Thread thread = new Thread(r, "mcp-request");
                thread.setDaemon(true);
                return thread;
            });

    public McpHttpServer(McpManager manager) {
        this.manager = manager;
    }

    public synchronized void start(int port) throws Exception {
        listener = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        // Built from getLocalPort so that, with port 0, the port actually bound is published;
        // handle later rebuilds its Host and Origin allow-lists from this string.
        manager.endpoint = "http://127.0.0.1:" + listener.getLocalPort() + "/mcp";
        manager.running = true;
        acceptLoop = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    // A client that stalls for ten seconds makes a read throw, which handle
                    // answers with 400, freeing the worker.
                    socket.setSoTimeout(10000);
                    // Registered before execute so close can also reach sockets still waiting in
                    // the queue.
                    connections.add(socket);
                    try {
                        workers.execute(() -> handle(socket));
                    } catch (RejectedExecutionException e) {
                        // Pool saturated: drop the connection.
                        connections.remove(socket);
                        socket.close();
                    }
                } catch (IOException error) {
                    // Closing the listener makes accept throw; that case is not recorded as an
                    // error, and the loop then ends.
                    if (!listener.isClosed()) manager.serviceError = error.getMessage();
                }
            }
        }, "mcp-listener");
        acceptLoop.setDaemon(true);
        acceptLoop.start();
    }

    /**
     * Reads one byte at a time so the stream stops exactly after the header block and the body
     * read starts at the right byte; CR is dropped, and null means EOF with nothing read.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int value = input.read();
            if (value == -1 || value == '\n') {
                return value == -1 && line.size() == 0 ? null : line.toString("UTF-8");
            }
            // The check runs before each write, so up to 16385 non-CR bytes fit and the next byte
            // throws.
            if (line.size() > 16 * 1024) throw new IOException("HTTP header too long");
            if (value != '\r') line.write(value);
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream input = socket.getInputStream();
            String requestLine = line(input);
            if (requestLine == null) return;
            // For example "POST /mcp HTTP/1.1" gives three parts; a doubled space gives more and
            // earns 400.
            String[] parts = requestLine.split(" ");
            if (parts.length != 3) {
                write(socket, 400, null);
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String header;
            int headerCount = 0;
            while ((header = line(input)) != null && !header.isEmpty()) {
                if (++headerCount > 64) throw new IOException("Too many headers");
                int separator = header.indexOf(':');
                // A line with no colon, or a colon first, throws and reaches the outer catch,
                // which answers 400.
                if (separator <= 0) throw new IOException("Bad header");
                String name = header.substring(0, separator).toLowerCase(Locale.ROOT);
                // Each header name may appear once, so every later check reads a single value.
                if (headers.containsKey(name)) throw new IOException("Duplicate header");
                headers.put(name, header.substring(separator + 1).trim());
            }
            // Exact match, so "/mcp?x=1" also gets 404; paths are checked before any token is
            // required.
            if (!parts[1].equals("/mcp")) {
                write(socket, 404, null); // path is not MCP
                return;
            }

            // Config is read per request, so toggling the service or changing the token applies to
            // the next request.
            JSONObject config = manager.get().getJSONObject("service");
            if (!config.getBoolean("enabled")) {
                write(socket, 503, null); // MCP service is disabled
                return;
            }
            URI endpoint = new URI(manager.endpoint);
            if (!Arrays.asList("127.0.0.1:" + endpoint.getPort(),
                    "localhost:" + endpoint.getPort()).contains(headers.get("host"))) {
                write(socket, 403, null); // Host header is not loopback
                return;
            }
            // A missing Origin is allowed; a present one must be loopback.
            String origin = headers.get("origin");
            if (origin != null && !Arrays.asList(
                    "http://127.0.0.1:" + endpoint.getPort(),
                    "http://localhost:" + endpoint.getPort()).contains(origin)) {
                write(socket, 403, null); // Origin is not loopback
                return;
            }
            String token = config.optString("token");
            // An empty configured token rejects every request; the header must equal "Bearer "
            // plus the token byte for byte, compared in constant time.
            if (token.isEmpty() || !MessageDigest.isEqual(
                    ("Bearer " + token).getBytes(StandardCharsets.UTF_8),
                    headers.getOrDefault("authorization", "").getBytes(StandardCharsets.UTF_8))) {
                write(socket, 401, null); // missing or invalid MCP token
                return;
            }
            // The method is checked after authentication, so an unauthenticated GET gets 401, not
            // 405.
            if (!parts[0].equals("POST")) {
                write(socket, 405, null); // only POST endpoint
                return;
            }
            if (!headers.getOrDefault("content-type", "").contains("application/json")) {
                write(socket, 415, null); // request must be JSON
                return;
            }
            String accept = headers.getOrDefault("accept", "");
            if (!(accept.contains("application/json") && accept.contains("text/event-stream"))) {
                write(socket, 406, null); // client must accept both response types
                return;
            }
            String requestVersion = headers.get("mcp-protocol-version");
            // A missing version header is accepted.
            if (requestVersion != null && !McpClient.supported(requestVersion)) {
                write(socket, 400, null); // unsupported MCP protocol version
                return;
            }
            // Chunked bodies are not supported; a Content-Length is required.
            if (headers.containsKey("transfer-encoding")) {
                write(socket, 411, null); // Content-Length required
                return;
            }
            // A missing length means an empty body, which then fails JSON parsing; a non-numeric
            // value throws and becomes 400.
            int bodyLength = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            if (bodyLength < 0 || bodyLength > 4 * 1024 * 1024) {
                write(socket, 413, null); // body too large
                return;
            }
            byte[] body = new byte[bodyLength];
            int read = 0;
            while (read < body.length) {
                // read may return fewer bytes than asked, so it loops; EOF ends it early and a
                // timeout throws.
                int part = input.read(body, read, body.length - read);
                if (part <= 0) break;
                read += part;
            }
            if (read != body.length) {
                write(socket, 400, null); // incomplete body
                return;
            }
            JSONObject request;
            try {
                // Anything but a JSON object, such as an array or an empty body, takes the Parse
                // error path.
                request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Malformed JSON gets a JSON-RPC Parse error response.
                write(socket, 200, new JSONObject()
                        .put("jsonrpc", "2.0")
                        .put("id", JSONObject.NULL)
                        .put("error", new JSONObject()
                                .put("code", -32700).put("message", "Parse error")));
                return;
            }
            JSONObject response = manager.rpc(request);
            // A null response gets 202 with no body.
            write(socket, response == null ? 202 : 200, response);
        } catch (Exception ignored) {
            // Malformed or failed request
            try {
                // Covers header errors, timeouts, bad numbers and failures inside rpc; the write
                // itself may fail on a dead socket and is ignored.
                write(socket, 400, new JSONObject().put("detail", "Invalid MCP request"));
            } catch (Exception ignoredWrite) {
            }
        } finally {
            // Runs on every path, so each connection carries exactly one request.
            connections.remove(socket);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void write(Socket socket, int status, JSONObject body)
            throws IOException {
        // A null body still sends Content-Length 0.
        byte[] encoded = body == null ? new byte[0]
                : body.toString().getBytes(StandardCharsets.UTF_8);
        // The reason phrase is coarse: 202 gives "OK", 415 gives "Error".
        String response = "HTTP/1.1 " + status + " "
                + (status < 400 ? "OK" : "Error")
                + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + encoded.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n";
        if (status == 405) response += "Allow: POST\r\n";
        if (status == 401) response += "WWW-Authenticate: Bearer\r\n";
        OutputStream output = socket.getOutputStream();
        output.write((response + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(encoded);
        output.flush();
    }

    @Override
    public synchronized void close() {
        // A second close (the service's destroy after an earlier one) leaves a newer server's state alone.
        if (listener != null && listener.isClosed()) return;
        manager.running = false;
        // Stop accepting new connections.
        if (listener != null) {
            try {
                listener.close();
                // The port is freed only once the blocked accept has returned, so a new server can bind it at once.
                acceptLoop.join();
            } catch (IOException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Close in-flight connections so their workers stop waiting on reads.
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // Interrupts running workers and discards queued tasks, whose sockets were closed just
        // above.
        workers.shutdownNow();
    }
}

package com.zennetec.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the chat-completions API (DeepSeek/OpenAI style) that AiAgent and /api/ai/test reach
 * through config ai.base_url. POST /chat/completions with a Bearer key answers from its input:
 * each line "tool: NAME {json}" of the last user message becomes one tool call, in order, one per
 * reply; once they have all been answered the reply is text built from the tool results; without
 * such lines it is text built from the user's message. Streams server-sent events when "stream"
 * is true. Run by hand with a port: ChatServer 8780.
 */
public final class ChatServer implements AutoCloseable {
    private final HttpServer server;

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/chat/completions", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        ChatServer chat = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("chat-completions stand-in at " + chat.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) { fail(exchange, 405, "只支持 POST"); return; }
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            // Any non-empty Bearer key is accepted here, unlike the hosted API, which answers 401
            // for a key it does not recognise.
            if (!auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) { fail(exchange, 401, "缺少 API Key"); return; }
            JSONObject request;
            try { request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
            catch (Exception e) { fail(exchange, 400, "请求不是 JSON"); return; }
            // Any non-empty model name passes and has no effect on the answer.
            if (request.optString("model").isEmpty()) { fail(exchange, 400, "model 为必填"); return; }
            JSONArray messages = request.optJSONArray("messages");
            if (messages == null || messages.length() == 0) { fail(exchange, 400, "messages 为必填"); return; }
            JSONObject reply = answer(messages);
            if (request.optBoolean("stream")) stream(exchange, reply); else send(exchange, 200, "application/json", completion(reply).toString());
        } finally { exchange.close(); }
    }

    /** The assistant message for this conversation: the next pending tool call or a text reply. */
    private static JSONObject answer(JSONArray messages) {
        int user = -1, images = 0;
        List<String> results = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (!message.optString("role").equals("user")) continue;
            // A user message holding only images carries a tool's screenshot, not a new request.
            if (text(message.opt("content")).isEmpty() && message.opt("content") instanceof JSONArray) continue;
            user = i;
        }
        if (user < 0) return new JSONObject().put("role", "assistant").put("content", "没有用户消息");
        for (int i = user + 1; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optString("role").equals("tool")) results.add(message.optString("content"));
            else if (message.optString("role").equals("user")) images += message.getJSONArray("content").length();
        }
        String request = text(messages.getJSONObject(user).opt("content"));
        List<String> calls = new ArrayList<>();
        // Each reply carries at most one tool call, taken in order; the hosted API can return
        // several calls in one reply.
        for (String line : request.split("\n")) if (line.trim().startsWith("tool: ")) calls.add(line.trim().substring(6).trim());
        if (results.size() < calls.size()) {
            String call = calls.get(results.size());
            int space = call.indexOf(' ');
            String name = space < 0 ? call : call.substring(0, space), arguments = space < 0 ? "{}" : call.substring(space + 1).trim();
            return new JSONObject().put("role", "assistant").put("content", JSONObject.NULL).put("tool_calls", new JSONArray().put(new JSONObject()
                    .put("id", "call_" + (results.size() + 1)).put("type", "function")
                    .put("function", new JSONObject().put("name", name).put("arguments", arguments))));
        }
        String content = results.isEmpty() ? "收到: " + request
                : "工具结果: " + String.join("\n", results) + (images > 0 ? "\n收到图片 " + images + " 张" : "");
        return new JSONObject().put("role", "assistant").put("content", content);
    }

    /** The text of a message's content, a string or an array of parts. */
    private static String text(Object content) {
        if (!(content instanceof JSONArray)) return content instanceof String ? (String) content : "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ((JSONArray) content).length(); i++) {
            JSONObject part = ((JSONArray) content).optJSONObject(i);
            if (part != null && part.optString("type").equals("text")) out.append(part.optString("text")).append('\n');
        }
        return out.toString().trim();
    }

    private static JSONObject completion(JSONObject message) {
        // The id and model are fixed values whatever model was asked for, and there is no usage or
        // created field, which the hosted API includes in every completion.
        return new JSONObject().put("id", "chatcmpl-stand-in").put("object", "chat.completion").put("model", "stand-in")
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                        .put("finish_reason", message.has("tool_calls") ? "tool_calls" : "stop")));
    }

    /** Text goes out a few characters per chunk, a tool call's arguments in two fragments. */
    private static void stream(HttpExchange exchange, JSONObject message) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        List<JSONObject> deltas = new ArrayList<>();
        JSONArray calls = message.optJSONArray("tool_calls");
        if (calls != null) {
            JSONObject call = calls.getJSONObject(0), function = call.getJSONObject("function");
            String arguments = function.getString("arguments");
            deltas.add(new JSONObject().put("role", "assistant").put("tool_calls", new JSONArray().put(new JSONObject().put("index", 0)
                    .put("id", call.getString("id")).put("type", "function")
                    .put("function", new JSONObject().put("name", function.getString("name")).put("arguments", arguments.substring(0, arguments.length() / 2))))));
            deltas.add(new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject().put("index", 0)
                    .put("function", new JSONObject().put("arguments", arguments.substring(arguments.length() / 2))))));
        } else {
            String content = message.getString("content");
            for (int i = 0; i < content.length(); i += 8) deltas.add(new JSONObject().put("content", content.substring(i, Math.min(content.length(), i + 8))));
        }
        for (int i = 0; i < deltas.size(); i++) {
            JSONObject choice = new JSONObject().put("index", 0).put("delta", deltas.get(i))
                    .put("finish_reason", i < deltas.size() - 1 ? JSONObject.NULL : calls != null ? "tool_calls" : "stop");
            JSONObject chunk = new JSONObject().put("id", "chatcmpl-stand-in").put("object", "chat.completion.chunk").put("choices", new JSONArray().put(choice));
            out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static void fail(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json", new JSONObject().put("error", new JSONObject().put("message", message).put("type", "invalid_request_error")).toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }
}

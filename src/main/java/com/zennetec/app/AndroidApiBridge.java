/*
 * Exposes two asynchronous entry points to WebView JavaScript. callAsync runs a router request on
 * a cached thread pool and reports status and body to window.__apiDone; chatStreamAsync registers
 * a chat with the router, waits for the host's prepareChat, then streams chat events to
 * window.__aiEvent. Every id and payload is JSON-quoted before being placed in the evaluated
 * script. Text deltas pass through a per-run DeltaBatcher, and an optional RunObserver sees the
 * start, each raw event and the end of each run. close cancels the router's chats and shuts down
 * the pool.
 */
package com.zennetec.app;

import android.webkit.JavascriptInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Async API bridge and AI stream bridge for the WebView: all ApiRouter I/O runs
 * on a worker thread, never on the WebView main thread.
 */
public class AndroidApiBridge {
    /**
     * eval receives scripts from pool threads as well as the calling thread.
     */
    public interface WebViewHost {
        void eval(String js);
        /** Called before generation starts; by default runs immediately. */
        default void prepareChat(Runnable ready) { ready.run(); }
    }
    /** Receives the lifecycle and events of each chat run. */
    public interface RunObserver {
        /**
         * The events callback lets the observer push its own events to the page through sendEvent.
         */
        void started(String id, AiRunControl control, Consumer<JSONObject> events);
        void event(String id, JSONObject event);
        void finished(String id);
    }

    private final ApiRouter router;
    private final WebViewHost host;
    private final RunObserver observer;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public AndroidApiBridge(ApiRouter router, WebViewHost host, RunObserver observer) {
        this.router = router;
        this.host = host;
        this.observer = observer;
    }

    /** Constructor without a run observer. */
    public AndroidApiBridge(ApiRouter router, WebViewHost host) { this(router, host, null); }

    @JavascriptInterface
    public void callAsync(String id, String method, String path, String bodyJson) {
        pool.execute(() -> {
            int status;
            String body;
            try {
                // A null or empty body becomes an empty object.
                JSONObject requestBody = (bodyJson == null || bodyJson.isEmpty())
                        ? new JSONObject() : new JSONObject(bodyJson);
                ApiRouter.Response r = router.handle(method, path, requestBody);
                status = r.status;
                body = r.text();
            } catch (Exception e) {
                // Any failure, including malformed JSON, is reported as status 400 with a detail
                // body; the message falls back to toString when it is null.
                status = 400;
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                body = new JSONObject().put("detail", message).toString();
            }
            // Quoting turns id and body into JavaScript string literals, so the page receives the
            // body as text to parse.
            host.eval("window.__apiDone(" + JSONObject.quote(id) + ","
                    + status + "," + JSONObject.quote(body) + ");");
        });
    }

    /** Streams chat events to window.__aiEvent; the chat itself runs on the worker pool. */
    @JavascriptInterface
    public void chatStreamAsync(String id, String messagesJson) {
        AiRunControl control;
        // If registration fails, a done event carries the error and nothing is started or
        // released.
        try { control = router.registerChat(id); }
        catch (Exception e) {
            sendEvent(id, new JSONObject().put("type", "done").put("error", e.getMessage()));
            return;
        }
        host.prepareChat(() -> {
            // The run may be cancelled while the host prepares; it then reports a cancelled done
            // event and releases the registration without starting.
            if (control.isCancelled()) {
                sendEvent(id, new JSONObject().put("type", "done").put("cancelled", true));
                router.releaseChat(id, control); return;
            }
            if (observer != null) observer.started(id, control, event -> sendEvent(id, event));
            pool.execute(() -> {
                // A fresh batcher per run keeps text from different chats apart.
                DeltaBatcher deltas = new DeltaBatcher(text ->
                        sendEvent(id, new JSONObject().put("type", "delta").put("text", text)));
                try {
                    JSONArray messages = messagesJson == null || messagesJson.isEmpty()
                            ? new JSONArray() : new JSONArray(messagesJson);
                    // The observer sees every event unbatched, before the page's batching applies.
                    router.chatStream(messages, e -> {
                        if (observer != null) observer.event(id, e);
                        // Text deltas are batched; other events flush pending text first to keep order.
                        if ("delta".equals(e.optString("type"))) deltas.append(e.optString("text"));
                        else { deltas.flush(); sendEvent(id, e); }
                    }, control);
                } catch (Exception e) {
                    String message = e.getMessage() == null ? e.toString() : e.getMessage();
                    deltas.flush();
                    // Mirrors a normal done event with empty content, steps and parts; error is
                    // JSON null when cancelled so a cancellation is not shown as a failure.
                    JSONObject done = new JSONObject().put("type", "done").put("content", "")
                            .put("steps", new JSONArray()).put("parts", new JSONArray())
                            .put("error", control.isCancelled() ? JSONObject.NULL : message)
                            .put("cancelled", control.isCancelled());
                    if (observer != null) observer.event(id, done);
                    sendEvent(id, done);
                } finally {
                    // This final flush sends text still buffered after the last non-delta event
                    // before the registration is released and the observer told the run finished.
                    deltas.flush();
                    router.releaseChat(id, control);
                    if (observer != null) observer.finished(id);
                }
            });
        });
    }

    private void sendEvent(String id, JSONObject event) {
        // The event is serialized and quoted as one string, which the page must parse.
        host.eval("window.__aiEvent(" + JSONObject.quote(id) + "," + JSONObject.quote(event.toString()) + ");");
    }

    /**
     * Chats are cancelled first; shutdown lets queued tasks finish but rejects new ones.
     */
    public void close() { router.cancelChats(); pool.shutdown(); }

    /** Batches text deltas, flushing at 256 characters or 80 ms after the last flush. */
    private static final class DeltaBatcher {
        private final StringBuilder buf = new StringBuilder();
        /**
         * Set at construction, so the first 80 ms window counts from batcher creation.
         */
        private long lastFlush = System.currentTimeMillis();
        private final Sink sink;
        private interface Sink { void send(String text); }

        DeltaBatcher(Sink sink) { this.sink = sink; }

        synchronized void append(String text) {
            if (text == null || text.isEmpty()) return;
            buf.append(text);
            // Limits are checked only on append: after a flush at t=0, 10 characters at t=10 stay
            // buffered, and 10 more at t=90 send all 20; a quiet tail waits for an explicit flush.
            if (buf.length() >= 256 || System.currentTimeMillis() - lastFlush >= 80) flush();
        }

        synchronized void flush() {
            if (buf.length() == 0) return;
            lastFlush = System.currentTimeMillis();
            String text = buf.toString();
            // The buffer is cleared before sending, and both methods share the lock, so the same
            // text is never sent twice.
            buf.setLength(0);
            sink.send(text);
        }
    }
}

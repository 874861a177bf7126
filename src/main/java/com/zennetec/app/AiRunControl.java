/*
 * Coordinates one AI run between the worker thread that drives it and other threads that pause,
 * cancel or answer it, using this object's monitor as the only lock. The worker calls checkpoint
 * between steps and blocks while the run is paused or a question is open. askUser and guideUser
 * publish a question with a random id, emit it through the progress sink, and wait until
 * answerQuestion supplies an answer with that id or cancel wakes them. cancel also disconnects any
 * HTTP connection registered through attach. Cancellation is one-way: afterwards setPaused refuses
 * and every waiting call ends by throwing Cancelled.
 */
package com.zennetec.app;

import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiRunControl {
    private boolean cancelled, paused;
    private HttpURLConnection connection;
    private JSONObject question;
    private String answer;
    /**
     * askUser, guideUser and waitUser read these flags to decide whether a question may be shown,
     * or answered automatically with its first option.
     */
    public boolean userInputEnabled = true, autoAnswerDefault;

    /**
     * Returns false and changes nothing once cancelled; notifyAll wakes threads parked in
     * checkpoint so a resume takes effect at once.
     */
    public synchronized boolean setPaused(boolean value) { if (cancelled) return false; paused = value; notifyAll(); return true; }
    public synchronized boolean isPaused() { return paused; }
    public synchronized boolean isCancelled() { return cancelled; }

    public synchronized void checkpoint() throws Cancelled {
        // Also blocks while a question is open, so other callers wait until waitUser's finally
        // clears it; an interrupt restores the flag and is treated as cancellation.
        while ((paused || question != null) && !cancelled) {
            try { wait(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); throw new Cancelled(); }
        }
        if (cancelled) throw new Cancelled();
    }

    public synchronized JSONObject pendingQuestion() {
        // Returns a copy made by a JSON round trip, and null once answered, so a UI stops offering
        // a question that is already resolved.
        return question == null || answer != null || cancelled ? null : new JSONObject(question.toString());
    }

    public synchronized void answerQuestion(String id, String value) {
        // Length is checked before trimming, and the stored answer is trimmed, e.g. "  ok  " is
        // stored as "ok".
        if (value == null || value.trim().isEmpty() || value.length() > 4000) throw new IllegalArgumentException("回答需为 1–4000 字的非空文本");
        // The id must match the open question, so an answer to an earlier question cannot resolve
        // a newer one.
        if (!cancelled && question != null && question.optString("id").equals(id) && answer == null) {
            if (question.optString("kind").equals("guide") && !value.trim().equals("确定")) throw new IllegalArgumentException("请完成指引后点击确定");
            answer = value.trim(); notifyAll();
        } else throw new IllegalStateException("问题已结束或已回答，请刷新后重试");
    }

    /** Fails fast unless there is an interactive channel or a default option to auto-select. */
    public synchronized JSONObject askUser(JSONObject args, AiAgent.StreamSink progress) throws Exception {
        Object questionValue = args.opt("question");
        if (!(questionValue instanceof String) || ((String) questionValue).trim().isEmpty() || ((String) questionValue).length() > 4000)
            throw new IllegalArgumentException("问题需为 1–4000 字的非空文本");
        JSONArray rawOptions = args.optJSONArray("options");
        // A present value that is not an array is an error, while an absent or JSON null value
        // counts as no options.
        if (args.has("options") && !args.isNull("options") && rawOptions == null)
            throw new IllegalArgumentException("可选答案需为字符串数组");
        if (rawOptions == null) rawOptions = new JSONArray();
        if (rawOptions.length() > 6) throw new IllegalArgumentException("可选答案最多 6 项");
        JSONArray options = new JSONArray();
        for (int i = 0; i < rawOptions.length(); i++) {
            Object item = rawOptions.get(i);
            if (!(item instanceof String) || ((String) item).trim().isEmpty() || ((String) item).length() > 200)
                throw new IllegalArgumentException("每项可选答案需为 1–200 字的非空文本");
            options.put(((String) item).trim());
        }
        // Without an interactive channel the call can proceed only if it will be auto-answered,
        // which needs at least one option.
        if (!userInputEnabled && !(autoAnswerDefault && options.length() > 0))
            throw new IllegalArgumentException("当前请求没有询问通道，请在回复中询问用户");
        return waitUser(((String) questionValue).trim(), options, false, progress);
    }

    /** Requires an interactive channel; the user confirms the instruction with 确定. */
    public synchronized JSONObject guideUser(JSONObject args, AiAgent.StreamSink progress) throws Exception {
        Object guidance = args.opt("instruction");
        if (!(guidance instanceof String) || ((String) guidance).trim().isEmpty() || ((String) guidance).length() > 4000)
            throw new IllegalArgumentException("指引指令需为 1–4000 字的非空文本");
        if (!userInputEnabled) throw new IllegalArgumentException("当前请求没有指引确认通道");
        return waitUser(((String) guidance).trim(), new JSONArray(), true, progress);
    }

    /**
     * Both callers are synchronized, so the monitor is held here and wait releases it while
     * blocked.
     */
    private JSONObject waitUser(String text, JSONArray options, boolean guide, AiAgent.StreamSink progress) throws Exception {
        // Waits out a pause and any other open question first, so at most one question is
        // outstanding.
        checkpoint();
        // Auto-answer takes the first option without waiting, e.g. options ["A","B"] returns
        // answer "A" with auto_selected true.
        if (!guide && autoAnswerDefault && options.length() > 0)
            return new JSONObject().put("question", text).put("answer", options.getString(0)).put("auto_selected", true);
        question = new JSONObject().put("id", UUID.randomUUID().toString()).put("question", text).put("options", options);
        if (guide) question.put("kind", "guide").put("instruction", text);
        answer = null;
        // The finally clears question and answer and notifies even on cancellation, releasing
        // threads parked in checkpoint.
        try {
            if (progress != null) progress.accept(new JSONObject().put("type", "question").put("question", pendingQuestion()));
            while (answer == null && !cancelled) {
                try { wait(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); throw new Cancelled(); }
            }
            if (cancelled) throw new Cancelled();
            // A guide always reports confirmed true, since answerQuestion accepts only 确定 for
            // guide questions.
            return guide ? new JSONObject().put("instruction", text).put("confirmed", true)
                         : new JSONObject().put("question", question.getString("question")).put("answer", answer);
        } finally { question = null; answer = null; notifyAll(); }
    }

    /** Safe from any thread; the connection is disconnected on a separate daemon thread. */
    public void cancel() {
        HttpURLConnection current;
        // The connection is read under the lock but disconnected outside it, so cancel does not
        // block on network teardown.
        synchronized (this) { cancelled = true; paused = false; current = connection; notifyAll(); }
        if (current != null) {
            Thread close = new Thread(current::disconnect, "autogg-ai-cancel");
            close.setDaemon(true); close.start();
        }
    }

    public synchronized void attach(HttpURLConnection active) throws Cancelled {
        // A connection attached after cancel is disconnected immediately, so a request started
        // late cannot outlive the cancellation.
        if (cancelled) { active.disconnect(); throw new Cancelled(); }
        connection = active;
    }

    public synchronized void detach(HttpURLConnection active) {
        // The identity check stops a finished request from clearing a newer connection.
        if (connection == active) connection = null;
    }

    public static final class Cancelled extends Exception { Cancelled() { super("AI 请求已取消"); } }
}

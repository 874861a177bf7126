package com.zennetec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.zennetec.app.AndroidApiBridge;
import com.zennetec.app.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Stand-in for the phone around the app: the WebView that shows the page and Android's service
 * starting. Boots MainActivity under Robolectric, grants the overlay permission as a user would,
 * reads page calls from standard input and hands them to the JavaScript interface MainActivity
 * registered ("METHOD PATH [JSON]" -> callAsync, "chat [JSON messages | text]" -> chatStreamAsync),
 * and prints every script the app evaluates into the page. User actions: "home" / "open" (leave
 * and return to the app), "press LABEL" (a notification button). Lines starting with "#" are notes.
 * "load PATH" passes a GET through the WebViewClient MainActivity set, as the WebView does for an
 * <img src> or a tapped link, and hands an attachment to its DownloadListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.Page.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** Every script the app evaluated into the page, in order. */
    public static final BlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();

    /** The WebView's part: keeps each evaluated script. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script); super.evaluateJavascript(script, callback);
        }
    }

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private long clock = System.nanoTime();

    /** Boots MainActivity with the icon its manifest names known to the package manager, as a phone's is. */
    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The bridge MainActivity registered as the page's JavaScript interface. */
    public static AndroidApiBridge bridge(MainActivity activity) {
        return (AndroidApiBridge) shadowOf(web(activity)).getJavascriptInterface("AutoGG");
    }

    private static WebView web(MainActivity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /**
     * The page's GET for PATH (relative to file:///android_asset/index.html) as MainActivity's
     * WebViewClient answers it, asked on a thread of its own while the main thread runs, as a WebView does.
     */
    public static WebResourceResponse fetch(MainActivity activity, String path) throws Exception {
        WebView web = web(activity);
        Uri url = Uri.parse("file://" + path);
        FutureTask<WebResourceResponse> reply = new FutureTask<>(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new LinkedHashMap<>(); }
        }));
        new Thread(reply, "webview-fetch").start();
        while (!reply.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        return reply.get();
    }

    /** A reply marked attachment goes to MainActivity's DownloadListener, as a WebView does; true if it did. */
    public static boolean download(MainActivity activity, String path, WebResourceResponse reply, long length) {
        String disposition = reply.getResponseHeaders() == null ? null : reply.getResponseHeaders().get("Content-Disposition");
        if (disposition == null || !disposition.startsWith("attachment")) return false;
        WebView web = web(activity);
        shadowOf(web).getDownloadListener().onDownloadStart("file://" + path, web.getSettings().getUserAgentString(), disposition, reply.getMimeType(), length);
        return true;
    }

    /** "load PATH": prints the reply in one note, its body saved to a file unless it is an error; true if a download started. */
    private static boolean load(MainActivity activity, String path, PrintStream out) throws Exception {
        WebResourceResponse reply = fetch(activity, path);
        if (reply == null) { out.println("# 应用不处理 " + path); return false; }
        byte[] body = reply.getData().readAllBytes();
        String head = "# " + reply.getStatusCode() + " " + reply.getMimeType() + (reply.getEncoding() == null ? "" : "; charset=" + reply.getEncoding()) + " " + body.length + " 字节 ";
        if (reply.getStatusCode() >= 400) { out.println(head + new String(body, StandardCharsets.UTF_8)); return false; }
        File file = File.createTempFile("autogg-load-", "-" + Uri.parse(path).getLastPathSegment());
        Files.write(file.toPath(), body);
        out.println(head + file);
        return download(activity, path, reply, body.length);
    }

    /**
     * Runs the main thread's queue with its clock moved on by the real time passed, and starts and
     * stops services as Android does.
     */
    public void pump() throws Exception {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        services();
        shadowOf(Looper.getMainLooper()).idle();
        // Again after the last idle: a reply that reached the page there was sent after its call's service requests.
        services();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void services() throws Exception {
        var app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController c = services.get(name);
            if (c == null) services.put(name, c = Robolectric.buildService((Class) Class.forName(name), i).create());
            c.withIntent(i).startCommand(0, ++startId);
        }
        services.values().removeIf(c -> { if (!shadowOf(c.get()).isStoppedBySelf()) return false; c.destroy(); return true; });
    }

    public ServiceController<? extends Service> service(Class<?> type) { return services.get(type.getName()); }

    /** Taps the button with this label on a notification currently shown. */
    public boolean press(String label) throws Exception {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.actions != null) for (Notification.Action a : n.actions)
                if (label.contentEquals(a.title)) { a.actionIntent.send(); return true; }
        return false;
    }

    /** Text of the overlay windows the app shows over other apps. */
    public static String overlay() {
        StringBuilder out = new StringBuilder();
        WindowManager windows = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) text(view, out);
        return out.toString().trim();
    }

    private static void text(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), out);
    }

    @Test public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> activity = start();
        AndroidApiBridge bridge = bridge(activity.get());
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {}
            input.add("\0");
        }, "launcher-stdin");
        reader.setDaemon(true); reader.start();
        Set<String> pending = new HashSet<>();
        String shown = "";
        int seq = 0, loads = 0, told = 0;
        boolean visible = true;
        long endBy = Long.MAX_VALUE;
        while (System.currentTimeMillis() < endBy && (endBy == Long.MAX_VALUE || !pending.isEmpty())) {
            pump();
            for (String js; (js = SCRIPTS.poll()) != null; ) {
                out.println(js);
                int open = js.indexOf('(');
                JSONArray call = new JSONArray("[" + js.substring(open + 1, js.lastIndexOf(')')) + "]");
                if (js.startsWith("window.__apiDone(") || new JSONObject(call.getString(1)).optString("type").equals("done")) pending.remove(call.getString(0));
            }
            String panel = overlay();
            if (!panel.equals(shown)) out.println("# 悬浮窗: " + (shown = panel));
            for (; told < ShadowToast.shownToastCount(); pending.remove("d" + ++told)) out.println("# 提示: " + ShadowToast.getTextOfLatestToast());
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) continue;
            if (line.equals("\0")) { endBy = System.currentTimeMillis() + 600_000; continue; }
            String[] part = line.trim().split("\\s+", 3);
            try {
                switch (part[0]) {
                    case "home" -> { if (visible) activity.pause().stop(); visible = false; }
                    case "open" -> { if (!visible) activity.restart().resume(); visible = true; }
                    case "press" -> { if (!press(line.trim().substring(6).trim())) out.println("# 没有这个通知按钮"); }
                    case "load" -> { if (load(activity.get(), part[1], out)) pending.add("d" + ++loads); }
                    case "chat" -> {
                        String rest = line.trim().substring(4).trim(), id = "c" + ++seq;
                        pending.add(id);
                        bridge.chatStreamAsync(id, rest.startsWith("[") ? rest
                            : new JSONArray().put(new JSONObject().put("role", "user").put("content", rest)).toString());
                    }
                    default -> {
                        String id = "p" + ++seq;
                        pending.add(id);
                        bridge.callAsync(id, part[0].toUpperCase(), part.length > 1 ? part[1] : "/", part.length > 2 ? part[2] : "");
                    }
                }
            } catch (Exception e) { out.println("# " + e); }
        }
        if (visible) activity.pause().stop();
        activity.destroy();
        pump();
    }
}

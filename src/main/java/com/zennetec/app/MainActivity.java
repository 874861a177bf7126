package com.zennetec.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

import com.zennetec.stubs.ProcMemDriver;

/**
 * The start: creates the app's parts as a phone runs them, connects them behind ApiRouter and
 * hosts the page, which calls the router through AndroidApiBridge (JavaScript name "AutoGG").
 */
public class MainActivity extends Activity {
    private AndroidEngine engine;
    private AndroidApiBridge bridge;
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        File files = getFilesDir();
        ConfigStore config = new ConfigStore(new File(files, "config.json"));
        SuShell su = new SuShell();
        // The driver starts on the saved backend; /api/memory switches it later.
        engine = new AndroidEngine(su, new ProcMemDriver(config.get().getJSONObject("memory").optString("backend", "auto")));
        File workspace = new File(files, "workspace");
        PhoneController phone = new PhoneController(su, new File(files, "phone"));
        AiAgent agent = new AiAgent(engine, phone, new SystemTools(workspace));
        AndroidAssets assets = new AndroidAssets(this);
        ApiRouter router = new ApiRouter(assets, config, engine, agent, new AndroidIcons(this), phone);
        router.setSkills(new Skills(new File(files, "skills-builtin"), new File(files, "skills"), workspace, config));
        router.setConversations(new AiConversations(new File(files, "conversations")));
        router.setAttachments(new AiAttachments(workspace));
        HelperProjects helpers = new HelperProjects(new File(files, "helpers"), assets);
        router.setHelpers(helpers);
        router.setCapture(new CaptureController(su, new File(files, "capture"), workspace));
        router.setApkStore(new ApkStore(su, new File(files, "apk"), workspace));
        router.setHelperRuntime(new HelperRuntime(helpers, su));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            router.setUpdater(new Updater(info.versionName, (int) info.getLongVersionCode(), files, su));
        } catch (Exception e) { router.setUpdater(new Updater("", 0, files, su)); }

        McpManager mcp = router.mcp;
        Intent service = new Intent(this, McpService.class);
        // The server is handed to McpService, which owns it from then on and closes it on destroy;
        // turning the service off closes it at once, so an immediate re-enable starts a new one.
        mcp.lifecycle = enabled -> {
            if (!enabled) { if (McpService.server != null) McpService.server.close(); stopService(service); return; }
            if (mcp.running) return;
            McpHttpServer server = new McpHttpServer(mcp);
            server.start(8771);
            McpService.server = server; McpService.manager = mcp;
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(service); else startService(service);
        };
        if (config.get().getJSONObject("mcp").getJSONObject("service").optBoolean("enabled")) {
            try { mcp.lifecycle.apply(true); } catch (Exception e) { mcp.serviceError = e.getMessage(); }
        }

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        bridge = new AndroidApiBridge(router, js -> runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, null); }),
            AiOverlayService.observer(this));
        web.addJavascriptInterface(bridge, "AutoGG");
        // The page's GETs for /api/... (an <img src>, a link) get the route's bytes, status and headers as they are.
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (!request.getMethod().equals("GET") || !"file".equals(url.getScheme()) || !url.getPath().startsWith("/api/")) return null;
                ApiRouter.Response r;
                try { r = router.handle("GET", route(url), new JSONObject()); }
                catch (Exception e) { r = ApiRouter.Response.json(400, new JSONObject().put("detail", String.valueOf(e.getMessage()))); }
                String[] type = r.contentType.split(";\\s*charset=");
                return new WebResourceResponse(type[0], type.length > 1 ? type[1] : null, r.status, r.status < 400 ? "OK" : "Error",
                    r.headers, new ByteArrayInputStream(r.data));
            }
        });
        // An attachment is fetched again off the UI thread and saved under the file name its header gives.
        web.setDownloadListener((url, userAgent, disposition, mime, length) -> new Thread(() -> {
            String told;
            try {
                ApiRouter.Response r = router.handle("GET", route(Uri.parse(url)), new JSONObject());
                if (r.status != 200) throw new Exception(new JSONObject(r.text()).optString("detail"));
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), disposition.replaceAll(".*filename=\"?([^\"]*)\"?.*", "$1"));
                Files.write(file.toPath(), r.data);
                told = "已保存到 " + file;
            } catch (Exception e) { told = "下载失败: " + e.getMessage(); }
            String text = told;
            runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
        }).start());
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    /** The router's path for a page URL: its encoded path and query. */
    private static String route(Uri url) { return url.getEncodedPath() + (url.getEncodedQuery() == null ? "" : "?" + url.getEncodedQuery()); }

    @Override protected void onResume() { super.onResume(); AiOverlayService.visibility(true); }

    @Override protected void onPause() { AiOverlayService.visibility(false); super.onPause(); }

    @Override protected void onDestroy() {
        bridge.close();
        // Stopping the service closes the MCP server it owns; the saved setting starts it again next launch.
        stopService(new Intent(this, McpService.class));
        try { engine.close(); } catch (Exception ignored) {}
        web.destroy(); web = null;
        super.onDestroy();
    }
}

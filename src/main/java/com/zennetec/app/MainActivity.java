package com.zennetec.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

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
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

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

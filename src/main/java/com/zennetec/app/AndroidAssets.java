/*
 * Reads files from the Android app's bundled assets by path, implementing Assets.
 */
package com.zennetec.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Assets 实现 — 从 Android 应用资源读取文件. */
public class AndroidAssets implements Assets {
    private final Context ctx;
    public AndroidAssets(Context ctx) { this.ctx = ctx; }

    @Override
    public boolean exists(String logicalPath) {
        // Existence is probed by opening and closing the asset; any IOException, such as a missing
        // path, counts as absent.
        try { ctx.getAssets().open(logicalPath).close(); return true; } catch (IOException e) { return false; }
    }

    @Override
    public byte[] read(String logicalPath) throws IOException {
        InputStream in = ctx.getAssets().open(logicalPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }
}

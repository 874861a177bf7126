/*
 * Maps a process name to an installed app's icon, as a 96×96 PNG, and to its label, by trimming
 * the name to a package and querying PackageManager. Each lookup caches its result per package,
 * misses included, so repeated processes of one app cost one query. Both return null when the name
 * does not look like a package or the app cannot be found.
 */
package com.zennetec.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Android端 进程 → 应用图标与名称. 用 PackageManager 取应用图标,
 * 以 进程名 → 包名近似匹配 (com.android.chrome:sandbox → com.android.chrome); 取不到则返回 null.
 * 结果按包名缓存.
 */
public class AndroidIcons implements ApiRouter.IconProvider {
    private final PackageManager pm;
    /**
     * A miss is stored as a zero-length array so render is not retried; iconForProcess turns it
     * back into null.
     */
    private final Map<String, byte[]> cache = new HashMap<>();
    /**
     * Null labels are cached too; containsKey tells a cached null from an unknown package.
     */
    private final Map<String, String> labels = new HashMap<>();

    public AndroidIcons(Context ctx) { this.pm = ctx.getPackageManager(); }

    /** 进程名 → 包名: 取冒号前, 且须像包名(含.)才算. */
    private static String packageOf(String process) {
        if (process == null) return null;
        int c = process.indexOf(':');
        // A colon at index 0 keeps the whole string; e.g. "system_server" has no dot and yields
        // null.
        String pkg = c > 0 ? process.substring(0, c) : process;
        return pkg.contains(".") ? pkg : null;
    }

    @Override
    public byte[] iconForProcess(String process) {
        String pkg = packageOf(process);
        if (pkg == null) return null;
        // The lock is released during render, so two threads may render the same package; the
        // later put wins.
        synchronized (cache) { byte[] c = cache.get(pkg); if (c != null) return c.length == 0 ? null : c; }
        byte[] png = render(pkg);
        synchronized (cache) { cache.put(pkg, png == null ? new byte[0] : png); }
        return png;
    }

    @Override
    public String labelForProcess(String process) {
        String pkg = packageOf(process);
        if (pkg == null) return null;
        synchronized (labels) { if (labels.containsKey(pkg)) return labels.get(pkg); }
        String label = null;
        try {
            CharSequence name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            // A label identical to the package name is treated as no label.
            if (name != null && name.length() > 0 && !name.toString().equals(pkg)) {
                label = name.toString();
            }
        } catch (Exception ignored) { /* 找不到应用则留空 */ }
        synchronized (labels) { labels.put(pkg, label); }
        return label;
    }

    private byte[] render(String pkg) {
        try {
            Drawable d = pm.getApplicationIcon(pkg);
            int s = 96;
            Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            // The drawable is scaled to fill the 96-pixel bitmap.
            d.setBounds(0, 0, s, s);
            d.draw(cv);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; recycling after compression
            // frees the bitmap's pixels.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            bmp.recycle();
            return out.toByteArray();
        } catch (Exception e) {
            return null; // 找不到应用或无法绘制图标
        }
    }
}

/*
 * Checks a release API for a newer build, downloads the matching APK and installs it through a
 * root shell, each step on its own daemon worker thread. The public start methods run under the
 * object lock: they check the current state string, reset fields and spawn a worker. The workers
 * write the volatile fields that snapshot reads for polling. A check round is tagged with a
 * generation number, so a cancelled or superseded check cannot publish its state, while download
 * and install watch the shared cancel flag. Calls must go check, then download, then install,
 * because download needs the downloadUrl a check found and install needs the apkFile a download
 * produced.
 */
package com.zennetec.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自更新：从码云(Gitee)仓库检查版本、下载安装包、校验后通过 root 安装。
 *
 * <p>检查 / 下载 / 安装均在后台守护线程执行，snapshot() 只读取当前状态。
 * 检查轮次以单调代数(generation)区分，过期的结果会被丢弃。</p>
 *
 * <p>检查顺序：
 * 1) 读取 Release 附带的 update.json（更新说明 / 发布页 / 附件信息）；
 * 2) 版本以 Release 的 tag_name 为准，缺失时用 update.json 的 tag；更新说明缺失时用 Release 的 body；
 * 3) 在附件中查找名称含 autogg 的 .apk 并取其下载链接。</p>
 *
 * <p>提供 sha256 时校验下载文件（留空则跳过）；安装先复制到 /data/local/tmp 再 pm install -r，需 root。</p>
 */
public class Updater {

    /**
     * State strings held in state and reported by snapshot; IDLE is the initial value and the
     * state cancel returns a running check to.
     */
    public static final String IDLE = "idle";
    public static final String CHECKING = "checking";
    public static final String UPTODATE = "uptodate";
    public static final String AVAILABLE = "available";
    public static final String DOWNLOADING = "downloading";
    public static final String READY = "ready";
    public static final String INSTALLING = "installing";
    public static final String INSTALLED = "installed";
    public static final String ERROR = "error";

    /** 码云仓库。API 地址可用 -Dautogg.gitee.api=... 覆盖。 */
    public static final String GITEE_REPO = "example-dev/auto-gg";
    /** 网页发布页，供用户手动访问。 */
    public static final String RELEASES_URL = "https://gitee.com/example-dev/auto-gg/releases";

    /**
     * openFollow makes MAX_REDIRECTS + 1 attempts, so with 5 it follows five redirects and throws
     * if a sixth response is also a redirect.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Matched case-insensitively against asset names in fetchManifest.
     */
    private static final String MANIFEST_NAME = "update.json";

    /**
     * Never null or empty; the "0.0.0" fallback parses as [0,0,0], so any parseable remote version
     * compares as newer.
     */
    public final String currentVersion;
    public final int currentCode;

    private final File workDir;
    private final SuShell su;

    /**
     * Written by worker threads and read by snapshot; volatile makes each write visible to the
     * polling thread without taking the lock.
     */
    private volatile String state = IDLE;
    private volatile String error = "";
    private volatile String latestVersion = "";
    private volatile String notes = "";
    private volatile String releaseUrl = "";
    private volatile String downloadUrl = "";
    private volatile String sha256 = "";
    private volatile long totalBytes = 0;
    private volatile long downloadedBytes = 0;
    private volatile long speedBps = 0;
    /**
     * Assigned when a download finishes and is renamed, and cleared by startCheck; startInstall
     * requires it to exist on disk.
     */
    private volatile File apkFile;

    /** 每次开始检查或取消时 +1；检查线程以自身代数判断结果是否已过期。 */
    private volatile long generation = 0;
    /**
     * Set by cancel and cleared by startCheck and startDownload; the download loop polls it before
     * every read, and checks see it through isStale.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    public Updater(String currentVersion, int currentCode, File workDir, SuShell su) {
        this.currentVersion = currentVersion == null || currentVersion.isEmpty() ? "0.0.0" : currentVersion;
        this.currentCode = currentCode;
        this.workDir = workDir;
        this.su = su;
    }

    /** 当前状态快照（瞬时返回，供状态轮询）。 */
    public synchronized JSONObject snapshot() {
        JSONObject o = new JSONObject();
        o.put("state", state);
        o.put("error", error);
        o.put("current_version", currentVersion);
        o.put("current_code", currentCode);
        o.put("latest_version", latestVersion);
        o.put("notes", notes);
        o.put("release_url", releaseUrl);
        o.put("download_url", downloadUrl);
        o.put("size", totalBytes);
        o.put("sha256", sha256);
        o.put("downloaded", downloadedBytes);
        o.put("speed", speedBps);
        // Percentage, for example 3,000,000 of 12,000,000 bytes gives 25; it is 0 when the size is
        // unknown and capped at 100 if more bytes arrive than expected.
        long p = totalBytes > 0 ? Math.min(100, downloadedBytes * 100 / totalBytes) : 0;
        o.put("progress", p);
        return o;
    }

    /** 后台检查更新；检查 / 下载 / 安装进行中时忽略。 */
    public synchronized void startCheck() {
        // A new check is allowed from IDLE, UPTODATE, AVAILABLE, READY or ERROR, and it drops any
        // earlier apkFile reference.
        if (state.equals(CHECKING) || state.equals(DOWNLOADING) || state.equals(INSTALLING)) return;
        cancelFlag.set(false);
        // The incremented generation is captured in g so doCheck can later tell whether another
        // check or a cancel has replaced it.
        final long g = ++generation;
        error = "";
        latestVersion = "";
        notes = "";
        releaseUrl = "";
        downloadUrl = "";
        sha256 = "";
        totalBytes = 0;
        downloadedBytes = 0;
        speedBps = 0;
        apkFile = null;
        setState(CHECKING);
        startWorker(() -> doCheck(g), "autogg-update-check");
    }

    /** 后台下载（不阻塞任何处理线程）。 */
    public synchronized void startDownload() {
        // downloadUrl is filled only by doCheck when it found an APK asset, and startCheck clears
        // it first.
        if (downloadUrl.isEmpty()) {
            fail("请先检查更新");
            return;
        }
        if (state.equals(DOWNLOADING) || state.equals(INSTALLING)) return;
        // Cleared so that an earlier cancel does not abort this download on its first loop pass.
        cancelFlag.set(false);
        setState(DOWNLOADING);
        startWorker(this::doDownload, "autogg-update-download");
    }

    /** 后台安装（需 root）。 */
    public synchronized void startInstall() {
        if (state.equals(INSTALLING)) return;
        // Existence is checked as well as the reference, so a file removed after download is
        // reported instead of failing inside the shell.
        if (apkFile == null || !apkFile.exists()) {
            fail("请先下载更新包");
            return;
        }
        if (su == null) {
            fail("安装需要真机 root 环境");
            return;
        }
        setState(INSTALLING);
        startWorker(this::doInstall, "autogg-update-install");
    }

    /** 取消进行中的检查/下载。 */
    public void cancel() {
        // The flag is set before the lock is taken so the download loop sees it at its next read;
        // an install in progress is not stopped.
        cancelFlag.set(true);
        synchronized (this) {
            generation++; // 使旧检查线程的结果作废
        }
        synchronized (this) {
            // Only a check is reset here; a cancelled download moves itself back to AVAILABLE in
            // its own catch block.
            if (CHECKING.equals(state)) setState(IDLE);
        }
    }

    private void startWorker(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM alive while a request or install is still running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stale when a newer check or a cancel has bumped generation, or when the cancel flag is set.
     */
    private synchronized boolean isStale(long g) {
        return g != generation || cancelFlag.get();
    }

    // ---------------- 检查更新（后台线程） ----------------
    private void doCheck(long g) {
        try {
            JSONObject rel = fetchJson(giteeApi(), "application/json", 15000, 15000);
            // Staleness is checked after each network call so a cancelled round stops before
            // parsing the results.
            if (isStale(g)) return;

            JSONObject manifest = fetchManifest(rel);
            if (isStale(g)) return;

            // 版本: release.tag_name 优先 → update.json 的 tag → 失败报错
            String tag = manifest != null ? manifest.optString("tag", "") : "";
            String relTag = rel.optString("tag_name", "").trim();
            if (!relTag.isEmpty()) tag = relTag;
            if (tag.isEmpty()) throw new IOException("最新 Release 缺少 tag_name");
            // Only one leading v or V is removed before storing the version.
            latestVersion = (tag.startsWith("v") || tag.startsWith("V")) ? tag.substring(1) : tag;

            // 发布页链接与更新说明（优先取 update.json）
            releaseUrl = manifest != null ? manifest.optString("release_url", "") : "";
            if (releaseUrl.isEmpty()) releaseUrl = RELEASES_URL;
            String n = "";
            if (manifest != null && !manifest.optString("notes", "").isEmpty()) {
                n = manifest.optString("notes", "");
            } else {
                n = rel.optString("body", "").trim();
            }
            // Manifest notes win when non-empty, otherwise the release body; either is cut to 120
            // characters.
            notes = first(n, 120);

            // 从 assets 里自动找安装包附件
            JSONArray assets = manifest != null ? manifest.optJSONArray("assets") : null;
            if (assets == null || assets.length() == 0) {
                assets = rel.optJSONArray("assets");
            }
            String apk = null;
            long size = 0;
            String sha = "";
            if (assets != null) {
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject a = assets.optJSONObject(i);
                    if (a == null) continue;
                    String name = a.optString("name", "").toLowerCase();
                    // For example "AutoGG-v1.5.0.apk" lowercases to a match; the first match wins
                    // and its url is preferred over browser_download_url.
                    if (name.contains("autogg") && name.endsWith(".apk")) {
                        apk = firstNonEmpty(a.optString("url", ""),
                                a.optString("browser_download_url", ""));
                        size = a.optLong("size", 0);
                        sha = a.optString("sha256", "");
                        break;
                    }
                }
            }
            // Without an APK asset the round ends as UPTODATE, even when the tag is newer.
            if (apk == null || apk.isEmpty()) {
                // 没有安装包：视为无可用更新，而不是报错。
                downloadUrl = "";
                totalBytes = 0;
                sha256 = "";
                if (!isStale(g)) setState(UPTODATE);
                return;
            }
            downloadUrl = apk;
            totalBytes = size;
            sha256 = sha;
            downloadedBytes = 0;
            speedBps = 0;

            // Example: latest "1.5" against current "1.4.2" compares [1,5,0] with [1,4,2], giving
            // a positive result and AVAILABLE; an unparseable tag compares as 0 and gives
            // UPTODATE.
            if (!isStale(g)) setState(compareVersions(latestVersion, currentVersion) > 0 ? AVAILABLE : UPTODATE);
        } catch (Exception e) {
            // Passing g stops a superseded check from overwriting the state of a newer round.
            fail("检查更新失败: " + e.getMessage(), g);
        }
    }

    // ---------------- 下载（后台线程，边下载边计算速度） ----------------
    private void doDownload() {
        File dir = new File(workDir, "updater");
        // A fixed temporary name, so each download overwrites any leftover partial file.
        File part = new File(dir, "autogg-update.apk.part");
        HttpURLConnection c = null;
        try {
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建目录 " + dir);

            c = openFollow(downloadUrl, "application/octet-stream", 20000, 30000);
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("下载 " + code + ": " + first(readAll(c, code), 200));
            long len = c.getContentLengthLong();
            // A length reported by the server replaces the size taken from the asset metadata.
            if (len > 0) totalBytes = len;
            // Requires 50 MiB of headroom beyond the expected size; with an unknown size that is
            // just 50 MiB.
            if (workDir.getUsableSpace() < totalBytes + 50 * 1024 * 1024) throw new IOException("存储空间不足");
            downloadedBytes = 0;
            speedBps = 0;

            long prev = System.currentTimeMillis();
            long prevBytes = 0;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                while (true) {
                    // Checked before each read; a read that is blocked still waits up to the 30 s
                    // read timeout before the cancel takes effect.
                    if (cancelFlag.get()) throw new IOException("已取消");
                    int n = in.read(buf);
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    downloadedBytes += n;
                    long now = System.currentTimeMillis();
                    long dt = now - prev;
                    // 每 ~500ms 更新一次速率（字节/秒），平滑避免抖动
                    if (dt >= 500) {
                        long inst = (downloadedBytes - prevBytes) * 1000 / dt;
                        speedBps = speedBps == 0 ? inst : (speedBps * 3 + inst) / 4;
                        prevBytes = downloadedBytes;
                        prev = now;
                    }
                }
            }
            // Truncation is detected only when a size is known; with totalBytes 0 any length is
            // accepted.
            if (totalBytes > 0 && downloadedBytes < totalBytes) throw new IOException("下载不完整 " + downloadedBytes + "/" + totalBytes);

            // Compared ignoring case because sha256Of returns lowercase hex; an empty expected
            // hash skips the check.
            if (!sha256.isEmpty() && !sha256.equalsIgnoreCase(sha256Of(part))) throw new IOException("安装包校验失败(SHA-256 不匹配)");

            // The final name embeds the version, for example "AutoGG-v1.5.0.apk".
            File outFile = new File(dir, "AutoGG-v" + latestVersion + ".apk");
            if (outFile.exists()) outFile.delete();
            if (!part.renameTo(outFile)) throw new IOException("临时文件改名失败");
            apkFile = outFile;
            setState(READY);
        } catch (Exception e) {
            // The partial file is deleted on any failure; a cancel keeps downloadUrl and returns
            // to AVAILABLE so the download can be started again.
            part.delete();
            if (cancelFlag.get()) {
                downloadedBytes = 0;
                speedBps = 0;
                setState(AVAILABLE);
            } else {
                fail("下载失败: " + e.getMessage());
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ---------------- 安装（真机 root，后台线程） ----------------
    private void doInstall() {
        try {
            // 路径放在单引号内，其中的单引号需转义
            String path = apkFile.getAbsolutePath().replace("'", "'\\''");
            // The steps are joined with && so each runs only if the previous one succeeded; the
            // copy in /data/local/tmp remains if pm install fails, and the shell call has a 180 s
            // limit.
            SuShell.Result r = su.runOnce(
                    "cp '" + path + "' /data/local/tmp/autogg-update.apk && pm install -r /data/local/tmp/autogg-update.apk && rm -f /data/local/tmp/autogg-update.apk",
                    180_000L);
            String out = r.joined() == null ? "" : r.joined();
            // Output is inspected as well as the exit code, so a Failure or INSTALL_FAILED message
            // fails the install even when the exit code is 0.
            if (r.exitCode != 0 || out.contains("Failure") || out.contains("INSTALL_FAILED")) throw new IOException("pm install 失败: " + first(out.trim(), 300));
            setState(INSTALLED);
        } catch (Exception e) {
            fail("安装失败: " + e.getMessage());
        }
    }

    // ---------------- 网络 / 文件工具 ----------------
    private static String giteeApi() {
        // The autogg.gitee.api system property, when set, replaces the default latest-release
        // endpoint.
        return System.getProperty("autogg.gitee.api", "https://gitee.com/api/v5/repos/" + GITEE_REPO + "/releases/latest");
    }

    /** 手动跟随重定向（最多 MAX_REDIRECTS 次）。 */
    private static HttpURLConnection openFollow(String url, String accept, int ct, int rt) throws IOException {
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed here instead, and a relative Location is resolved against the
            // current URL.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("GET");
            c.setConnectTimeout(ct);
            c.setReadTimeout(rt);
            if (accept != null && !accept.isEmpty()) c.setRequestProperty("Accept", accept);
            int code = c.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null || loc.isEmpty()) throw new IOException("重定向缺少 Location");
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            // Any non-redirect response is returned, including error codes, and callers inspect
            // the status themselves.
            return c;
        }
        throw new IOException("重定向次数过多");
    }

    private static JSONObject fetchJson(String url, String accept, int ct, int rt) throws Exception {
        HttpURLConnection c = openFollow(url, accept, ct, rt);
        try {
            int code = c.getResponseCode();
            // The body is read before the status check so an error message can carry up to 200
            // characters of it.
            String body = readAll(c, code);
            if (code != 200) throw new IOException("Gitee API " + code + ": " + first(body, 200));
            return new JSONObject(body);
        } finally {
            c.disconnect();
        }
    }

    /** 查找 release 附带的 update.json 资产并解析（缺失/失败返回 null）。 */
    private static JSONObject fetchManifest(JSONObject rel) {
        // Returns null when there is no manifest asset, the fetch fails or the JSON is empty;
        // doCheck then falls back to the release fields.
        JSONArray assets = rel.optJSONArray("assets");
        if (assets == null) return null;
        String url = "";
        for (int i = 0; i < assets.length(); i++) {
            JSONObject a = assets.optJSONObject(i);
            if (a == null) continue;
            if (a.optString("name", "").equalsIgnoreCase(MANIFEST_NAME)) {
                url = firstNonEmpty(a.optString("url", ""), a.optString("browser_download_url", ""));
                break;
            }
        }
        if (url.isEmpty()) return null;
        try {
            JSONObject m = fetchJson(url, "application/json", 10000, 10000);
            return m.length() > 0 ? m : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a if it has text, otherwise b, and never returns null.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        return b == null ? "" : b;
    }

    /**
     * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters.
     */
    private static String sha256Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : md.digest()) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private synchronized void setState(String s) {
        state = s;
    }

    /**
     * This overload ignores generation and serves user actions, download and install.
     */
    private synchronized void fail(String msg) {
        state = ERROR;
        error = msg;
    }

    /** 仅当当前轮次未被取消/取代时才落错误，避免覆盖新一轮的状态。 */
    private synchronized void fail(String msg, long g) {
        // A different generation means a newer check or a cancel has taken over, so the error is
        // dropped.
        if (g != generation) return;
        fail(msg);
    }

    private static String readAll(HttpURLConnection c, int code) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Error bodies come from the error stream, which can be null and then yields an empty
        // string.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            try (InputStream src = in) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = src.read(buf)) >= 0) bo.write(buf, 0, n);
            }
        }
        return bo.toString("UTF-8");
    }

    /**
     * Null becomes "", and longer strings are cut to n characters.
     */
    private static String first(String s, int n) {
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n) : s;
    }

    // ---------------- 版本比较 ----------------
    /** 解析 "1.2" / "1.2.3"(可带 v 前缀) → [major, minor, patch]; 非法返回 null。 */
    static int[] parseVersion(String v) {
        if (v == null) return null;
        v = v.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        String[] p = v.split("\\.");
        if (p.length < 2 || p.length > 3) return null;
        try {
            int[] r = new int[3];
            for (int i = 0; i < p.length; i++) {
                r[i] = Integer.parseInt(p[i].trim());
            }
            return r;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 比较版本。>0 表示 a 更新；<0 表示 b 更新；=0 相同或不可比（视为不提示更新）。 */
    static int compareVersions(String a, String b) {
        int[] pa = parseVersion(a);
        int[] pb = parseVersion(b);
        // Any unparseable side makes the versions equal, so no update is offered.
        if (pa == null || pb == null) return 0;
        // Compared component by component, for example 1.10.0 against 1.9.9 is decided by 10 > 9,
        // giving a positive result.
        for (int i = 0; i < 3; i++) if (pa[i] != pb[i]) return Integer.compare(pa[i], pb[i]);
        return 0;
    }
}

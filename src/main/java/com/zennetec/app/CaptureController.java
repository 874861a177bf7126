package com.zennetec.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Packet capture with tcpdump run as root. Each start writes the next numbered capture-<id>.pcap
 * in dir; one capture runs at a time. The CA part copies a certificate from the workspace into
 * the system CA store under its Android name, subject_hash_old.0.
 */
public class CaptureController {
    public static final JSONArray TOOLS = new JSONArray("""
[
 {"type":"function","function":{"name":"capture_info","description":"查看抓包环境：tcpdump 是否可用、路径和版本，以及可用网卡（any 表示全部）。","parameters":{"type":"object","properties":{},"required":[]}}},
 {"type":"function","function":{"name":"capture_status","description":"查看抓包状态：是否正在运行、当前编号、已抓到的包数和字节数，以及已保存的抓包列表。","parameters":{"type":"object","properties":{},"required":[]}}},
 {"type":"function","function":{"name":"capture_start","description":"用 tcpdump 开始一次抓包（需 root），写入新编号的 pcap；同一时间只能有一个抓包。达到包数或时长上限自动停止。","parameters":{"type":"object","properties":{"iface":{"type":"string","description":"网卡名，省略或空为 any"},"filter":{"type":"string","description":"BPF 过滤表达式，如 tcp port 443"},"max_packets":{"type":"integer","description":"包数上限，默认1000，最多100000"},"max_seconds":{"type":"integer","description":"时长上限秒数，默认60，最多3600"}},"required":[]}}},
 {"type":"function","function":{"name":"capture_stop","description":"停止正在运行的抓包并保存 pcap 文件。","parameters":{"type":"object","properties":{},"required":[]}}},
 {"type":"function","function":{"name":"capture_read","description":"读取抓包内容（tcpdump -nn -tttt），每个包一行摘要；hex/ascii 模式附带包内容行。contains 只保留包含该文本的行，offset/max_lines 分页，默认200行、最多1000行。","parameters":{"type":"object","properties":{"id":{"type":"integer","description":"抓包编号，省略为最近一次"},"mode":{"type":"string","enum":["summary","hex","ascii"],"description":"默认 summary"},"contains":{"type":"string"},"offset":{"type":"integer"},"max_lines":{"type":"integer"}},"required":[]}}},
 {"type":"function","function":{"name":"capture_flows","description":"统计抓包中的主要会话（源 > 目标），按字节数排序，返回包数和字节数。","parameters":{"type":"object","properties":{"id":{"type":"integer","description":"抓包编号，省略为最近一次"},"top":{"type":"integer","description":"返回条数，默认10，最多100"}},"required":[]}}},
 {"type":"function","function":{"name":"capture_clear","description":"删除抓包文件。id 省略时删除全部；正在运行的抓包只有 stop_all=true 时才会先停止再删除。","parameters":{"type":"object","properties":{"id":{"type":"integer"},"stop_all":{"type":"boolean"}},"required":[]}}},
 {"type":"function","function":{"name":"capture_ca_status","description":"查看已安装到系统证书目录的 CA 证书：是否存在、主题和 SHA-256 指纹。","parameters":{"type":"object","properties":{},"required":[]}}},
 {"type":"function","function":{"name":"capture_ca_install","description":"把工作目录中的 CA 证书（PEM 或 DER）按 Android 方式安装到系统证书目录，文件名为 subject_hash_old.0，用于 HTTPS 抓包。","parameters":{"type":"object","properties":{"path":{"type":"string","description":"工作目录内的相对路径，禁止越界"}},"required":["path"]}}},
 {"type":"function","function":{"name":"capture_ca_uninstall","description":"从系统证书目录删除之前安装的 CA 证书。","parameters":{"type":"object","properties":{},"required":[]}}}
]""");
    private static final List<String> NAMES = Arrays.asList("capture_info", "capture_status", "capture_start", "capture_stop",
            "capture_read", "capture_flows", "capture_clear", "capture_ca_status", "capture_ca_install", "capture_ca_uninstall");
    // On a phone the system CA store is /system/etc/security/cacerts; on a host AUTOGG_DEVICE_DIR
    // holds the device stand-ins' state and the store lies under it.
    private static final String CA_DIR = (System.getenv("AUTOGG_DEVICE_DIR") == null ? "" : System.getenv("AUTOGG_DEVICE_DIR")) + "/system/etc/security/cacerts";
    // "-e" lines end the link header with ", length N: " followed by "src > dst: ".
    private static final Pattern FLOW = Pattern.compile(", length (\\d+): (\\S+) > (\\S+): ");
    private final SuShell su;
    private final File dir, workspace, pidFile, logFile, caFile;
    private Thread worker;
    private int lastId, current, maxPackets, maxSeconds;
    private String iface = "", filter = "";

    public static boolean handles(String name) { return NAMES.contains(name); }

    public CaptureController(SuShell su, File dir, File workspace) {
        this.su = su; this.dir = dir; this.workspace = workspace;
        pidFile = new File(dir, "capture.pid"); logFile = new File(dir, "capture.log"); caFile = new File(dir, "ca-installed");
        for (int id : ids()) lastId = Math.max(lastId, id);
    }

    public JSONObject execute(String name, JSONObject args) throws Exception {
        JSONObject a = args == null ? new JSONObject() : args;
        switch (name) {
            case "capture_info": return info();
            case "capture_status": return status();
            case "capture_start": return start(a.optString("iface", ""), a.optString("filter", ""), num(a, "max_packets"), num(a, "max_seconds"));
            case "capture_stop": return stop();
            case "capture_read": return read(num(a, "id"), a.optString("mode", "summary"), a.optString("contains", ""), num(a, "offset"), num(a, "max_lines"));
            case "capture_flows": return flows(num(a, "id"), num(a, "top"));
            case "capture_clear": return clear(num(a, "id"), a.optBoolean("stop_all", false));
            case "capture_ca_status": return caStatus();
            case "capture_ca_install": return caInstall(a.getString("path"));
            case "capture_ca_uninstall": return caUninstall();
            default: throw new Exception("未知抓包工具: " + name);
        }
    }

    public JSONObject info() throws Exception {
        SuShell.Result tool = su.run("command -v tcpdump && tcpdump --version 2>&1 | head -n 1", 10000);
        JSONArray ifaces = new JSONArray().put("any");
        for (String line : su.run("ls /sys/class/net", 10000).lines) if (!line.isBlank()) ifaces.put(line.trim());
        boolean ok = tool.exitCode == 0 && !tool.lines.isEmpty();
        return new JSONObject().put("available", ok).put("path", ok ? tool.lines.get(0) : "")
                .put("version", ok && tool.lines.size() > 1 ? tool.lines.get(1) : "").put("interfaces", ifaces);
    }

    public synchronized JSONObject status() throws Exception {
        JSONArray list = new JSONArray();
        for (int id : ids()) {
            long[] c = counts(file(id));
            list.put(new JSONObject().put("id", id).put("name", pcapName(id)).put("size", file(id).length())
                    .put("packets", c[0]).put("bytes", c[1]).put("running", running() && id == current));
        }
        long[] c = current > 0 ? counts(file(current)) : new long[2];
        return new JSONObject().put("running", running()).put("id", current > 0 ? current : JSONObject.NULL)
                .put("iface", iface).put("filter", filter).put("max_packets", maxPackets).put("max_seconds", maxSeconds)
                .put("packets", c[0]).put("bytes", c[1]).put("captures", list);
    }

    public synchronized JSONObject start(String iface, String filter, Integer maxPackets, Integer maxSeconds) throws Exception {
        if (running()) throw new Exception("已有抓包正在运行: #" + current);
        String device = iface == null || iface.isEmpty() ? "any" : iface, bpf = filter == null ? "" : filter.trim();
        if (!device.matches("[A-Za-z0-9_.:@-]+")) throw new Exception("网卡名无效: " + iface);
        int packets = limit(maxPackets, 1000, 100000), seconds = limit(maxSeconds, 60, 3600);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建抓包目录");
        int id = lastId + 1;
        File pcap = file(id);
        pidFile.delete(); logFile.delete();
        // exec keeps the shell's pid for timeout, which passes a signal on to tcpdump. -U with
        // immediate mode writes every packet at once; -Z root keeps tcpdump able to write in dir;
        // an 8 MiB buffer (-B, KiB) keeps a busy machine from dropping packets.
        String cmd = "echo $$ > " + q(pidFile.getPath()) + "; exec timeout " + seconds + " tcpdump -i " + device
                + " -nn -U --immediate-mode -B 8192 -Z root -c " + packets + " -w " + q(pcap.getPath())
                + (bpf.isEmpty() ? "" : " " + q(bpf)) + " 2>" + q(logFile.getPath());
        Thread thread = new Thread(() -> su.runOnce(cmd, (seconds + 30) * 1000L), "autogg-capture");
        thread.setDaemon(true); thread.start();
        // tcpdump says "listening on" once the interface and filter are accepted.
        long deadline = System.currentTimeMillis() + 5000;
        while (thread.isAlive() && !text(logFile).contains("listening on") && System.currentTimeMillis() < deadline) Thread.sleep(50);
        if (!text(logFile).contains("listening on")) {
            kill(thread); pcap.delete();
            throw new Exception("tcpdump 启动失败: " + text(logFile).trim());
        }
        worker = thread; lastId = current = id; this.iface = device; this.filter = bpf; this.maxPackets = packets; this.maxSeconds = seconds;
        return new JSONObject().put("started", true).put("id", id).put("name", pcap.getName()).put("iface", device)
                .put("filter", bpf).put("max_packets", packets).put("max_seconds", seconds);
    }

    public synchronized JSONObject stop() throws Exception {
        if (!running()) return new JSONObject().put("stopped", false).put("id", current > 0 ? current : JSONObject.NULL);
        kill(worker);
        long[] c = counts(file(current));
        return new JSONObject().put("stopped", true).put("id", current).put("packets", c[0]).put("bytes", c[1])
                .put("tcpdump", text(logFile).trim());
    }

    public JSONObject read(Integer id, String mode, String contains, Integer offset, Integer maxLines) throws Exception {
        String m = mode == null || mode.isEmpty() ? "summary" : mode;
        String flag = m.equals("summary") ? "" : m.equals("hex") ? " -X" : m.equals("ascii") ? " -A" : null;
        if (flag == null) throw new Exception("未知读取模式: " + mode + "（可用 summary/hex/ascii）");
        int n = resolve(id);
        List<String> lines = new ArrayList<>();
        for (String line : dump(n, "-tttt" + flag)) if (contains == null || line.contains(contains)) lines.add(line);
        int from = Math.max(0, offset == null ? 0 : offset), to = Math.min(lines.size(), from + limit(maxLines, 200, 1000));
        return new JSONObject().put("id", n).put("mode", m).put("total", lines.size()).put("offset", from)
                .put("lines", new JSONArray(from < to ? lines.subList(from, to) : Collections.emptyList())).put("has_more", to < lines.size());
    }

    public JSONObject flows(Integer id, Integer top) throws Exception {
        int n = resolve(id);
        Map<String, long[]> flows = new HashMap<>();
        for (String line : dump(n, "-e")) {
            Matcher m = FLOW.matcher(line);
            if (!m.find()) continue;
            long[] c = flows.computeIfAbsent(m.group(2) + " > " + m.group(3), k -> new long[2]);
            c[0]++; c[1] += Long.parseLong(m.group(1));
        }
        List<Map.Entry<String, long[]>> sorted = new ArrayList<>(flows.entrySet());
        sorted.sort((x, y) -> x.getValue()[1] != y.getValue()[1] ? Long.compare(y.getValue()[1], x.getValue()[1]) : Long.compare(y.getValue()[0], x.getValue()[0]));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, long[]> e : sorted.subList(0, Math.min(sorted.size(), limit(top, 10, 100)))) {
            String[] ends = e.getKey().split(" > ");
            list.put(new JSONObject().put("src", ends[0]).put("dst", ends[1]).put("packets", e.getValue()[0]).put("bytes", e.getValue()[1]));
        }
        return new JSONObject().put("id", n).put("total_flows", flows.size()).put("flows", list);
    }

    public synchronized JSONObject clear(Integer id, boolean stopAll) throws Exception {
        List<Integer> targets = id == null ? ids() : Collections.singletonList(resolve(id));
        if (running() && targets.contains(current)) {
            if (!stopAll) throw new Exception("抓包 #" + current + " 正在运行，请先停止或设置 stop_all=true");
            stop();
        }
        JSONArray cleared = new JSONArray();
        for (int n : targets) if (file(n).delete()) cleared.put(n);
        return new JSONObject().put("cleared", cleared);
    }

    public byte[] pcapBytes(int id) throws Exception { return Files.readAllBytes(file(resolve(id)).toPath()); }

    public String pcapName(int id) throws Exception { return file(resolve(id)).getName(); }

    public JSONObject caStatus() throws Exception {
        JSONObject s = new JSONObject().put("ca_dir", CA_DIR).put("installed", false);
        if (!caFile.isFile()) return s;
        File f = new File(CA_DIR, text(caFile).trim());
        s.put("name", f.getName()).put("path", f.getPath()).put("installed", f.isFile());
        if (!f.isFile()) return s;
        X509Certificate cert = certificate(Files.readAllBytes(f.toPath()));
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) sha.append(sha.length() > 0 ? ":" : "").append(String.format("%02X", b));
        return s.put("subject", cert.getSubjectX500Principal().getName()).put("sha256", sha.toString())
                .put("not_after", cert.getNotAfter().toString());
    }

    public synchronized JSONObject caInstall(String path) throws Exception {
        if (path == null || path.isEmpty()) throw new Exception("证书路径不能为空");
        File base = workspace.getCanonicalFile(), source = new File(base, path).getCanonicalFile();
        if (new File(path).isAbsolute() || !source.getPath().startsWith(base.getPath() + File.separator)) throw new Exception("证书路径必须在工作目录内: " + path);
        if (!source.isFile()) throw new Exception("证书文件不存在: " + path);
        X509Certificate cert = certificate(Files.readAllBytes(source.toPath()));
        // subject_hash_old: the first four bytes of the MD5 of the DER subject, little-endian.
        byte[] d = MessageDigest.getInstance("MD5").digest(cert.getSubjectX500Principal().getEncoded());
        String name = String.format("%08x.0", (d[0] & 0xffL) | (d[1] & 0xffL) << 8 | (d[2] & 0xffL) << 16 | (d[3] & 0xffL) << 24);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建抓包目录");
        File stage = new File(dir, "ca-stage.pem"), target = new File(CA_DIR, name);
        Files.write(stage.toPath(), ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        // A replaced certificate of another name leaves the store with its record.
        String old = caFile.isFile() && !text(caFile).trim().equals(name) ? " && rm -f " + q(new File(CA_DIR, text(caFile).trim()).getPath()) : "";
        SuShell.Result r = su.run(writable() + "mkdir -p " + q(CA_DIR) + " && cp " + q(stage.getPath()) + " " + q(target.getPath()) + " && chmod 644 " + q(target.getPath()) + old, 15000);
        stage.delete();
        if (r.exitCode != 0) throw new Exception("安装证书失败: " + r.joined());
        Files.write(caFile.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return caStatus();
    }

    public synchronized JSONObject caUninstall() throws Exception {
        if (!caFile.isFile()) throw new Exception("尚未安装证书");
        File target = new File(CA_DIR, text(caFile).trim());
        SuShell.Result r = su.run(writable() + "rm -f " + q(target.getPath()), 15000);
        if (r.exitCode != 0) throw new Exception("删除证书失败: " + r.joined());
        caFile.delete();
        return new JSONObject().put("removed", true).put("name", target.getName());
    }

    /**
     * A phone mounts /system read-only (on system-as-root devices it is part of /): root remounts
     * it writable first, and the command stops with a clear message when that fails.
     */
    private static String writable() {
        String d = q(CA_DIR);
        return "{ mkdir -p " + d + " 2>/dev/null; [ -w " + d + " ] || mount -o rw,remount /system 2>/dev/null || mount -o rw,remount / 2>/dev/null;"
                + " [ -w " + d + " ] || { echo " + q("系统证书目录只读，重新挂载为可写失败: " + CA_DIR) + "; false; }; } && ";
    }

    private boolean running() { return worker != null && worker.isAlive(); }

    private File file(int id) { return new File(dir, "capture-" + id + ".pcap"); }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) for (String n : names) if (n.matches("capture-\\d+\\.pcap")) ids.add(Integer.valueOf(n.substring(8, n.length() - 5)));
        Collections.sort(ids);
        return ids;
    }

    /** A null id means the latest capture. */
    private int resolve(Integer id) throws Exception {
        List<Integer> ids = ids();
        if (id == null) { if (ids.isEmpty()) throw new Exception("还没有抓包"); return ids.get(ids.size() - 1); }
        if (!ids.contains(id)) throw new Exception("抓包不存在: #" + id);
        return id;
    }

    private List<String> dump(int id, String options) throws Exception {
        SuShell.Result r = su.runOnce("tcpdump -r " + q(file(id).getPath()) + " -nn " + options + " 2>/dev/null", 60000);
        if (r.exitCode == -1) throw new Exception("读取抓包失败");
        return r.lines;
    }

    /** Interrupts the capture, which tcpdump ends by flushing the file; kills its group if it lingers. */
    private void kill(Thread thread) throws Exception {
        String pid = text(pidFile).trim();
        if (pid.matches("\\d+")) su.run("kill -INT " + pid, 5000);
        thread.join(5000);
        if (thread.isAlive() && pid.matches("\\d+")) { su.run("kill -KILL -- -" + pid + " " + pid, 5000); thread.join(5000); }
    }

    /** Packets and bytes on the wire in a pcap file; a record still being written is not counted. */
    private static long[] counts(File pcap) throws IOException {
        long[] c = new long[2];
        if (!pcap.isFile()) return c;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(pcap)))) {
            byte[] head = new byte[24], rec = new byte[16];
            in.readFully(head);
            ByteOrder order = head[0] == (byte) 0xa1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            while (true) {
                in.readFully(rec);
                ByteBuffer b = ByteBuffer.wrap(rec).order(order);
                int size = b.getInt(8);
                if (in.skipBytes(size) < size) break;
                c[0]++; c[1] += b.getInt(12) & 0xffffffffL;
            }
        } catch (EOFException ignored) {}
        return c;
    }

    private static X509Certificate certificate(byte[] data) throws Exception {
        try { return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)); }
        catch (Exception e) { throw new Exception("不是有效的 X.509 证书（PEM 或 DER）"); }
    }

    private static Integer num(JSONObject a, String name) { return a.has(name) && !a.isNull(name) ? a.optInt(name) : null; }

    private static int limit(Integer value, int fallback, int max) { return value == null || value <= 0 ? fallback : Math.min(value, max); }

    private static String q(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    private static String text(File f) throws IOException { return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : ""; }
}

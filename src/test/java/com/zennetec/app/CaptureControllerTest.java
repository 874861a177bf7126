/*
 * Exercises the packet-capture routes end to end against a real tcpdump on the loopback interface,
 * and the CA certificate install, status and uninstall routes. Each test builds an ApiRouter
 * around a fresh config file and attaches a CaptureController rooted in temporary folders.
 * Requests go through the router's handle method via helpers that send GET when there is no body
 * and POST otherwise. The capture tests make real TCP and UDP traffic on loopback and poll the
 * controller's packet counter until it shows that traffic, then stop, read, summarise, download
 * and clear. The tcpdump and openssl commands must be found on the host's PATH.
 */
package com.zennetec.app;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaptureControllerTest {
    /**
     * Each test gets a fresh root holding config.json, the captures folder and the workspace, so
     * files from one test are not seen by the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ApiRouter router;
    private CaptureController capture;
    /**
     * Workspace that CA install paths are resolved against; certificates are written here, and a
     * path leading out of it is refused.
     */
    private File workspace;

    @Before public void setUp() throws Exception {
        workspace = tmp.newFolder("workspace");
        router = new ApiRouter(null, new ConfigStore(new File(tmp.getRoot(), "config.json")), null, new AiAgent(null, null, null));
        // The controller gets a SuShell, a folder for its capture files and the workspace used by
        // the CA routes.
        capture = new CaptureController(new SuShell(), tmp.newFolder("captures"), workspace);
        router.setCapture(capture);
    }

    /**
     * The path is appended to /api/capture/, so a path such as "pcap?id=3" carries its query
     * string inside it.
     */
    private ApiRouter.Response call(String path, String body) throws Exception {
        return router.handle(body == null ? "GET" : "POST", "/api/capture/" + path, body == null ? null : new JSONObject(body));
    }

    private JSONObject ok(String path, String body) throws Exception {
        ApiRouter.Response r = call(path, body);
        // The response text is the assertion message, so a failing route shows its error body.
        assertEquals(r.text(), 200, r.status);
        return new JSONObject(r.text());
    }

    /**
     * Expects a 400 whose JSON detail contains the fragment, which keeps the check independent of
     * the rest of the wording.
     */
    private void fails(String path, String body, String detail) throws Exception {
        ApiRouter.Response r = call(path, body);
        assertEquals(400, r.status);
        assertTrue(r.text(), new JSONObject(r.text()).getString("detail").contains(detail));
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 50 ms intervals (about 5 seconds), then asserts once more, so a
        // condition that turns true at the very end still passes.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends count copies of the payload from a new loopback socket to the sink's bound address and
     * returns the sender port, which later identifies the UDP flow; the sink never reads them,
     * since only the capture on lo has to see them.
     */
    private static int udp(DatagramSocket to, int count) throws Exception {
        try (DatagramSocket from = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // An 11-byte ASCII payload; this length is the 11 in the expected flow byte count, and
            // the ascii-mode read searches for this text.
            byte[] b = "ping-autogg".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < count; i++) from.send(new DatagramPacket(b, b.length, to.getLocalSocketAddress()));
            return from.getLocalPort();
        }
    }

    private static String run(String... cmd) throws Exception {
        // Stderr is merged into stdout and all output is read before waitFor, so a full pipe
        // cannot stall the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Asserts exit code 0, with the output as the message, and returns the output trimmed.
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    @Test public void capturesLoopbackThenReadsFlowsDownloadsAndClears() throws Exception {
        JSONObject info = ok("info", null);
        assertTrue(info.getString("version").contains("tcpdump"));
        assertTrue(info.getJSONArray("interfaces").toString().contains("\"lo\""));
        // The 30-second limit keeps the capture running through the traffic and the status checks,
        // so the explicit stop is what ends it.
        JSONObject started = ok("start", "{\"iface\":\"lo\",\"filter\":\"tcp or udp\",\"max_seconds\":30}");
        int id = started.getInt("id");
        int sport, dport;
        try (DatagramSocket sink = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            client.getOutputStream().write("hello-tcp".getBytes(StandardCharsets.US_ASCII));
            // Reading on the accepted side makes sure the TCP payload was delivered before
            // try-with-resources closes the sockets.
            peer.getInputStream().read(new byte[16]);
            sport = udp(sink, 3); dport = sink.getLocalPort();
        }
        // Threshold 6 = 3 datagrams + 3 packets of the TCP handshake. The lambda wraps checked
        // exceptions because BooleanSupplier cannot throw them.
        waitFor(() -> { try { return capture.status().getLong("packets") >= 6; } catch (Exception e) { throw new RuntimeException(e); } });
        JSONObject status = ok("status", null);
        assertTrue(status.getBoolean("running"));
        assertEquals(id, status.getInt("id"));
        assertTrue(ok("stop", "{}").getBoolean("stopped"));
        assertFalse(ok("status", null).getBoolean("running"));

        // Three UDP lines match "UDP"; max_lines 2 returns two of them with total 3 and has_more
        // true, and the next read from offset 2 returns the last one with has_more false.
        JSONObject page = ok("read", "{\"id\":" + id + ",\"contains\":\"UDP\",\"max_lines\":2}");
        assertEquals(3, page.getInt("total"));
        assertEquals(2, page.getJSONArray("lines").length());
        assertTrue(page.getBoolean("has_more"));
        page = ok("read", "{\"id\":" + id + ",\"contains\":\"UDP\",\"offset\":2}");
        assertEquals(1, page.getJSONArray("lines").length());
        assertTrue(page.getJSONArray("lines").getString(0).contains(" > 127.0.0.1." + dport + ": UDP"));
        assertFalse(page.getBoolean("has_more"));
        // With no id given and only one capture present, this reads that capture; in ascii mode
        // the payload text is searchable and each of the three datagrams matches.
        assertEquals(3, ok("read", "{\"mode\":\"ascii\",\"contains\":\"ping-autogg\"}").getInt("total"));
        fails("read", "{\"mode\":\"raw\"}", "raw");

        JSONArray flows = ok("flows", "{\"id\":" + id + "}").getJSONArray("flows");
        JSONObject flow = null;
        for (int i = 0; i < flows.length(); i++)
            if (flows.getJSONObject(i).getString("src").equals("127.0.0.1." + sport)) flow = flows.getJSONObject(i);
        assertEquals("127.0.0.1." + dport, flow.getString("dst"));
        assertEquals(3, flow.getInt("packets"));
        // Bytes count whole frames: 14 link header + 20 IPv4 + 8 UDP + 11 payload = 53 per
        // datagram, 159 for three.
        assertEquals(3 * (14 + 20 + 8 + 11), flow.getInt("bytes"));
        assertEquals(1, ok("flows", "{\"top\":1}").getJSONArray("flows").length());

        // The download is a GET with the id in the query; the raw bytes come back in data, with
        // the file name in Content-Disposition.
        ApiRouter.Response pcap = call("pcap?id=" + id, null);
        assertEquals(200, pcap.status);
        assertTrue(pcap.headers.get("Content-Disposition").contains("capture-" + id + ".pcap"));
        File copy = tmp.newFile("copy.pcap");
        Files.write(copy.toPath(), pcap.data);
        // Re-reading the saved copy with tcpdump -A proves it is a readable pcap and that it holds
        // the TCP payload.
        assertTrue(run("tcpdump", "-r", copy.getPath(), "-nn", "-A").contains("hello-tcp"));

        // The capture_status tool reached through execute lists the same single capture as the
        // status route.
        assertEquals(1, capture.execute("capture_status", new JSONObject()).getJSONArray("captures").length());
        assertEquals(id, ok("clear", "{\"id\":" + id + "}").getJSONArray("cleared").getInt(0));
        assertEquals(0, ok("status", null).getJSONArray("captures").length());
        // After clearing, both read and pcap for that id fail with a detail naming "#" plus the
        // id.
        fails("read", "{\"id\":" + id + "}", "#" + id);
        fails("pcap?id=" + id, null, "#" + id);
    }

    @Test public void limitsEndCapturesAndRunningOnesAreGuarded() throws Exception {
        // max_packets 2 with five datagrams sent: the capture ends by itself, and its status
        // records exactly 2 packets.
        int first = ok("start", "{\"iface\":\"lo\",\"filter\":\"udp\",\"max_packets\":2}").getInt("id");
        try (DatagramSocket sink = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { udp(sink, 5); }
        waitFor(() -> { try { return !capture.status().getBoolean("running"); } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals(2, ok("status", null).getJSONArray("captures").getJSONObject(0).getInt("packets"));

        // The next start gets the next id, and its 1-second limit ends it without a stop.
        assertEquals(first + 1, ok("start", "{\"iface\":\"lo\",\"max_seconds\":1}").getInt("id"));
        waitFor(() -> { try { return !capture.status().getBoolean("running"); } catch (Exception e) { throw new RuntimeException(e); } });

        // A malformed filter is refused, with a detail that mentions tcpdump.
        fails("start", "{\"iface\":\"lo\",\"filter\":\"port nonsense((\"}", "tcpdump");
        ok("start", "{\"iface\":\"lo\",\"max_seconds\":30}");
        // Refused because the capture started just before is still running.
        fails("start", "{}", "正在运行");
        fails("clear", "{}", "stop_all");
        // stop_all stops the running capture and clears 3: the two that ended on their limits and
        // the running one, so the refused start added no capture.
        assertEquals(3, ok("clear", "{\"stop_all\":true}").getJSONArray("cleared").length());
        JSONObject status = ok("status", null);
        assertFalse(status.getBoolean("running"));
        assertEquals(0, status.getJSONArray("captures").length());
    }

    @Test public void caInstallStatusUninstall() throws Exception {
        File pem = new File(workspace, "ca.pem");
        // Self-signed one-day certificate written into the workspace; its key stays outside the
        // workspace, where the path-escape check later points.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", new File(tmp.getRoot(), "ca.key").getPath(),
                "-out", pem.getPath(), "-subj", "/CN=AutoGG Test CA", "-days", "1");
        new File(workspace, "certs").mkdir();
        // A DER copy under certs/ is what gets installed first; the later b.pem shows that PEM
        // input is also accepted.
        run("openssl", "x509", "-in", pem.getPath(), "-outform", "DER", "-out", new File(workspace, "certs/ca.der").getPath());
        // The expected store file name is openssl's old-style subject hash plus ".0", the naming
        // of Android's system CA store.
        String name = run("openssl", "x509", "-in", pem.getPath(), "-noout", "-subject_hash_old") + ".0";
        // Strips everything up to the last '=' of the fingerprint line, leaving the
        // colon-separated hex that status must report.
        String sha = run("openssl", "x509", "-in", pem.getPath(), "-noout", "-fingerprint", "-sha256").replaceAll(".*=", "");

        JSONObject installed = ok("ca/install", "{\"path\":\"certs/ca.der\"}");
        assertEquals(name, installed.getString("name"));
        // The store sits under the directory named by the AUTOGG_DEVICE_DIR environment variable;
        // the installed file is PEM even though DER was given.
        File target = new File(System.getenv("AUTOGG_DEVICE_DIR") + "/system/etc/security/cacerts", name);
        assertTrue(Files.readString(target.toPath()).startsWith("-----BEGIN CERTIFICATE-----"));
        JSONObject status = ok("ca", null);
        assertTrue(status.getBoolean("installed"));
        assertTrue(status.getString("subject").contains("AutoGG Test CA"));
        assertEquals(sha, status.getString("sha256"));

        // Replacing it with another CA leaves only the new one in the store.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", new File(tmp.getRoot(), "b.key").getPath(),
                "-out", new File(workspace, "b.pem").getPath(), "-subj", "/CN=AutoGG Test CA B", "-days", "1");
        // Installing a second CA returns its own file name, and the first CA's file must be gone.
        File replaced = new File(target.getParentFile(), ok("ca/install", "{\"path\":\"b.pem\"}").getString("name"));
        assertFalse(target.exists());
        assertTrue(ok("ca/uninstall", "{}").getBoolean("removed"));
        assertFalse(replaced.exists());
        assertFalse(ok("ca", null).getBoolean("installed"));
        // A second uninstall fails because nothing is installed any more.
        fails("ca/uninstall", "{}", "尚未安装");
        // A path that leads out of the workspace is refused.
        fails("ca/install", "{\"path\":\"../ca.key\"}", "工作目录内");
        Files.writeString(new File(workspace, "bad.pem").toPath(), "not a certificate");
        // Content that is not a certificate is refused, with a detail that mentions X.509.
        fails("ca/install", "{\"path\":\"bad.pem\"}", "X.509");
    }
}

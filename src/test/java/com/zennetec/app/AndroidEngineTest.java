/*
 * Runs every memory test twice, once with the shell path and once with the ProcMemDriver path,
 * against a small C process that is compiled once per JVM. Before each test a fresh target process
 * is started, its printed addresses are parsed, and the router attaches to its pid. The tests then
 * use the router's memory routes and check the results against those known addresses and values.
 * Signals sent to the target change its counter from outside the router, which is how the change
 * filters and freezing are tested.
 */
package com.zennetec.app;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import com.zennetec.stubs.ProcMemDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** The memory jobs on a real process, through the shell path and through the driver stand-in. */
@RunWith(Parameterized.class)
public class AndroidEngineTest {
    /** A small C process holding known values; SIGUSR1/SIGUSR2 raise/lower counter and print it. */
    static final class Target implements AutoCloseable {
        /**
         * Four globals hold distinctive values, and "many" holds five equal ints. Copies of gi,
         * gf, gl and gd sit inside the 16-aligned "odd" buffer at offsets 1, 6, 11 and 19, so none
         * of the copies is aligned for its type. main prints seven addresses, the handler adjusts
         * the counter and prints it, and the process then sleeps in pause().
         */
        static final String C = "#include <signal.h>\n#include <stdio.h>\n#include <stdint.h>\n#include <string.h>\n#include <unistd.h>\n"
            + "int32_t gi=0x1D2C3B4A; float gf=31337.25f; int64_t gl=0x0123456789ABCDEFLL; double gd=98765.4321;\n"
            + "int32_t many[5]={[0 ... 4]=0x600DF00D}; volatile int32_t counter=555555; unsigned char odd[32] __attribute__((aligned(16)));\n"
            + "static void on(int s){char b[16];int n=sprintf(b,\"%d\\n\",counter+=s==SIGUSR1?1:-1);write(1,b,n);}\n"
            + "int main(){memcpy(odd+1,&gi,4);memcpy(odd+6,&gf,4);memcpy(odd+11,&gl,8);memcpy(odd+19,&gd,8);signal(SIGUSR1,on);signal(SIGUSR2,on);\n"
            + "printf(\"%p %p %p %p %p %p %p\\n\",(void*)&gi,(void*)&gf,(void*)&gl,(void*)&gd,(void*)odd,(void*)many,(void*)&counter);fflush(stdout);for(;;)pause();}\n";
        /**
         * Compiled at most once per JVM, under the class lock, and then shared by every Target.
         */
        static File binary;
        final Process process; final BufferedReader out;
        /** Addresses of gi, gf, gl, gd, odd, many, counter. */
        final long[] at = new long[7];

        /**
         * Blocks until the target has printed its address line, so the addresses are known before
         * any test starts.
         */
        Target() throws Exception {
            synchronized (Target.class) {
                if (binary == null) {
                    File dir = Files.createTempDirectory("autogg").toFile(), source = new File(dir, "t.c");
                    Files.writeString(source.toPath(), C);
                    binary = new File(dir, "autogg_target");
                    // Needs gcc on the path; a non-zero exit fails the test setup.
                    assertEquals(0, new ProcessBuilder("gcc", "-O1", "-o", binary.getPath(), source.getPath()).inheritIO().start().waitFor());
                }
            }
            process = new ProcessBuilder(binary.getPath()).start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String[] fields = out.readLine().split(" ");
            // %p prints a "0x" prefix, which substring(2) removes before parsing the rest as hex.
            for (int i = 0; i < at.length; i++) at[i] = Long.parseLong(fields[i].substring(2), 16);
        }
        long pid() { return process.pid(); }
        /** Sends SIGUSR1 or SIGUSR2 and returns the counter value the target printed. */
        int signal(String name) throws Exception {
            assertEquals(0, new ProcessBuilder("sh", "-c", "kill -" + name + " " + pid()).start().waitFor());
            // Reads the handler's output line, so this call returns only after the target has
            // applied the change.
            return Integer.parseInt(out.readLine());
        }
        @Override public void close() throws Exception { process.destroyForcibly().waitFor(); }
    }

    /**
     * hex gives the form sent in requests, and row gives the sixteen-digit uppercase form that
     * results and status report. For example, 0x1000 becomes "0000000000001000".
     */
    static String hex(long address) { return "0x" + Long.toHexString(address); }
    static String row(long address) { return String.format("%016X", address); }
    /**
     * pairs alternates key and value, as in call(r, "POST", p, "pid", 5). A non-200 response fails
     * with its body.
     */
    static JSONObject call(ApiRouter router, String method, String path, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        ApiRouter.Response response = router.handle(method, path, body);
        assertEquals(response.text(), 200, response.status);
        return new JSONObject(response.text());
    }
    /**
     * Expects the router call to throw, with the given text somewhere in the exception message.
     */
    static void fails(String message, ThrowingRunnable call) { assertTrue(assertThrows(Exception.class, call).getMessage().contains(message)); }

    @Parameterized.Parameters(name = "{0}") public static Object[] paths() { return new Object[] {"shell", "driver"}; }
    @Parameterized.Parameter public String path;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Target target; AndroidEngine engine; ApiRouter router;

    @Before public void attach() throws Exception {
        target = new Target();
        // The shell path passes no driver; the driver path uses ProcMemDriver in "auto" mode.
        engine = new AndroidEngine(new SuShell(), path.equals("driver") ? new ProcMemDriver("auto") : null);
        router = new ApiRouter(null, new ConfigStore(new File(tmp.getRoot(), "config.json")), engine, new AiAgent(engine, null, null));
        post("/api/attach", "pid", target.pid());
    }
    /**
     * Closes the engine before killing the target.
     */
    @After public void stop() throws Exception { engine.close(); target.close(); }

    JSONObject post(String path, Object... pairs) throws Exception { return call(router, "POST", path, pairs); }
    JSONObject get(String path) throws Exception { return call(router, "GET", path); }
    JSONArray page(int offset, int limit) throws Exception { return get("/api/results?offset=" + offset + "&limit=" + limit).getJSONArray("items"); }
    Set<String> results() throws Exception {
        Set<String> all = new HashSet<>();
        // total starts at 1 so the first page is always fetched. After that it follows the
        // server's total, and pages of 200 are read until it is reached.
        for (int offset = 0, total = 1; offset < total; offset += 200) {
            JSONObject page = get("/api/results?offset=" + offset + "&limit=200"); total = page.getInt("total");
            JSONArray items = page.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) all.add(items.getJSONObject(i).getString("address"));
        }
        return all;
    }
    /**
     * Without a type the read returns the integer form in "dec".
     */
    int read(long address) throws Exception { return post("/api/read", "address", hex(address)).getInt("dec"); }

    @Test public void attachShowsTheProcessAndDetachOrADeadPidLeavesNone() throws Exception {
        JSONObject status = get("/api/status");
        assertEquals(target.pid(), status.getJSONObject("process").getLong("pid"));
        assertEquals("autogg_target", status.getJSONObject("process").getString("name"));
        if (path.equals("driver")) assertEquals(target.pid(), status.getJSONObject("driver").getLong("pid"));
        post("/api/detach");
        assertFalse(get("/api/status").getBoolean("attached"));
        // "true" has already exited and been waited for, so attaching to its pid has to be
        // refused.
        Process dead = new ProcessBuilder("true").start(); dead.waitFor();
        fails("不存在", () -> post("/api/attach", "pid", dead.pid()));
        assertFalse(get("/api/status").getBoolean("attached"));
    }

    @Test public void exactSearchFindsAlignedValuesAndUnalignedOnlyWhenAsked() throws Exception {
        // Each case is a type, the value of the matching global in decimal, and the offset of that
        // value's unaligned copy inside odd.
        String[][] cases = {{"i32", "489438026", "1"}, {"f32", "31337.25", "6"}, {"i64", "81985529216486895", "11"}, {"f64", "98765.4321", "19"}};
        for (int i = 0; i < cases.length; i++) {
            // With the default aligned search only the global matches, because the copy in odd
            // sits at an offset that does not fit the type's alignment.
            assertEquals(cases[i][0], 1, post("/api/search", "value", cases[i][1], "type", cases[i][0]).getInt("count"));
            assertEquals(row(target.at[i]), page(0, 5).getJSONObject(0).getString("address"));
            assertEquals(cases[i][0], 2, post("/api/search", "value", cases[i][1], "type", cases[i][0], "aligned", false).getInt("count"));
            // With aligned set to false the unaligned copy is found as well. For f32 that copy is
            // at odd + 6.
            assertEquals(Set.of(row(target.at[i]), row(target.at[4] + Integer.parseInt(cases[i][2]))), results());
        }
    }

    @Test public void unknownSearchNarrowsByChangeFiltersAndExactRefine() throws Exception {
        // An unknown-value search records every i32 slot; their count is the baseline for the
        // filters below.
        int slots = post("/api/unknown", "type", "i32").getInt("slots");
        String counter = row(target.at[6]);
        target.signal("USR1");
        // After one increment, the changed filter must keep fewer than 1% of the slots, and the
        // counter among them.
        assertTrue(post("/api/filter", "kind", "changed").getInt("count") < slots / 100);
        assertTrue(results().contains(counter));
        // Nothing changed since the last snapshot, so unchanged keeps the counter.
        post("/api/filter", "kind", "unchanged");
        assertTrue(results().contains(counter));
        target.signal("USR1");
        post("/api/filter", "kind", "increased");
        assertTrue(results().contains(counter));
        // The counter went 555555, then 555556, then 555557, and USR2 brings it back to 555556.
        assertEquals(555556, target.signal("USR2"));
        post("/api/filter", "kind", "decreased");
        assertTrue(results().contains(counter));
        post("/api/refine", "value", "555556");
        assertTrue(results().contains(counter));
        // The counter now holds 555556, so refining to 555555 has to empty the result list.
        post("/api/refine", "value", "555555");
        assertEquals(0, get("/api/results").getInt("total"));
    }

    @Test public void resultsComePageByPageAndCanBeRemovedOrCleared() throws Exception {
        long many = target.at[5];
        // Every element of "many" holds this value, so an aligned i32 search finds exactly five
        // results.
        assertEquals(5, post("/api/search", "value", "1611526157").getInt("count"));
        // With five results, offset 4 and limit 2 return only the last one. The addresses run
        // upward in steps of 4 from many.
        JSONArray first = page(0, 2), last = page(4, 2);
        assertEquals(2, first.length());
        assertEquals(row(many + 4), first.getJSONObject(1).getString("address"));
        assertEquals(1611526157, first.getJSONObject(1).getInt("dec"));
        assertEquals(1, last.length());
        assertEquals(row(many + 16), last.getJSONObject(0).getString("address"));
        // The page posts addresses back as they are printed; sixteen digits read as hex.
        post("/api/results/remove", "addresses", new JSONArray().put(first.getJSONObject(0).getString("address")).put(hex(many + 8)));
        // "0000000100000000" must be read as hex 0x100000000, not as the decimal 100000000.
        assertEquals(0x100000000L, Types.parseAddress(row(0x100000000L)));
        // Removing many and many + 8 leaves the other three.
        assertEquals(Set.of(row(many + 4), row(many + 12), row(many + 16)), results());
        post("/api/results/clear");
        assertEquals(0, get("/api/results").getInt("total"));
    }

    @Test public void readWriteOneValueAndEditAllResults() throws Exception {
        assertEquals(98765.4321, post("/api/read", "address", hex(target.at[3]), "type", "f64").getDouble("float"), 1e-9);
        post("/api/write", "address", hex(target.at[3]), "type", "f64", "value", "1e13");
        // 1e13 is stored exactly in a double, so no tolerance is used.
        assertEquals(1e13, post("/api/read", "address", hex(target.at[3]), "type", "f64").getDouble("float"), 0);
        post("/api/write", "address", hex(target.at[3]), "type", "f64", "value", "NaN");
        // JSON has no NaN number, so the read reports it as the string "NaN".
        assertEquals("NaN", post("/api/read", "address", hex(target.at[3]), "type", "f64").getString("float"));
        post("/api/write", "address", hex(target.at[6]), "value", "-7");
        // The target's own increment starts from the written -7, which shows the write reached its
        // memory.
        assertEquals(-6, target.signal("USR1"));
        // Low address 0x8 is expected to be unmapped, so both the read and the write are refused.
        fails("不可读", () -> post("/api/read", "address", "0x8"));
        fails("失败", () -> post("/api/write", "address", "0x8", "value", "1"));
        post("/api/search", "value", "1611526157");
        // Writes 777 to all five results found by the search just above.
        assertEquals(5, post("/api/edit_all", "value", "777").getInt("written"));
        for (int i = 0; i < 5; i++) assertEquals(777, read(target.at[5] + 4 * i));
    }

    @Test public void freezeHoldsTheValueWhileTheTargetChangesItUntilUnfrozen() throws Exception {
        post("/api/freeze", "addresses", new JSONArray().put(hex(target.at[6])));
        JSONObject status = get("/api/status"), frozen = status.getJSONArray("frozen").getJSONObject(0);
        assertEquals(1, status.getInt("frozen_count"));
        assertEquals(row(target.at[6]), frozen.getString("address"));
        // The frozen entry holds the value captured at freeze time.
        assertEquals(555555, frozen.getInt("value"));
        assertEquals(555556, target.signal("USR1"));
        // Polls for up to 3 seconds until the freeze has written 555555 back over the target's
        // increment.
        for (int i = 0; i < 30 && read(target.at[6]) != 555555; i++) Thread.sleep(100);
        assertEquals(555555, read(target.at[6]));
        // An empty address list is expected to release every frozen address, since the counter has
        // to move freely afterwards.
        post("/api/unfreeze", "addresses", new JSONArray());
        assertEquals(555556, target.signal("USR1"));
        // Waits long enough that a freeze still running would have rewritten the value.
        Thread.sleep(600);
        assertEquals(555556, read(target.at[6]));
    }
}

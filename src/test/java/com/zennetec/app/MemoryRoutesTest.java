/*
 * Drives the memory and config routes of ApiRouter end to end against a live target process from
 * AndroidEngineTest.Target. The engine is real but its driver is the ProcMemDriver stub. Each test
 * gets a fresh target, engine and a config file in a temporary folder, so nothing carries over
 * between tests. Requests and expected failures go through the shared call and fails helpers of
 * AndroidEngineTest.
 */
package com.zennetec.app;

import static com.zennetec.app.AndroidEngineTest.call;
import static com.zennetec.app.AndroidEngineTest.fails;
import static org.junit.Assert.*;

import java.io.File;

import com.zennetec.stubs.ProcMemDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Process listing, backend switching, the engine's error paths and the settings, through ApiRouter. */
public class MemoryRoutesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Rebuilt by start before every test and released by stop after it.
     */
    AndroidEngineTest.Target target; AndroidEngine engine; ConfigStore config; ApiRouter router;

    @Before public void start() throws Exception {
        target = new AndroidEngineTest.Target();
        engine = new AndroidEngine(new SuShell(), new ProcMemDriver("auto"));
        config = new ConfigStore(new File(tmp.getRoot(), "config.json"));
        // The AiAgent shares this engine, so the router and the agent act on the same attached
        // process.
        router = new ApiRouter(null, config, engine, new AiAgent(engine, null, null));
    }
    /**
     * Closing the target after each test means the next test spawns a new process with a new pid.
     */
    @After public void stop() throws Exception { engine.close(); target.close(); }

    @Test public void processListShowsTheTarget() throws Exception {
        JSONArray processes = call(router, "GET", "/api/processes").getJSONArray("processes");
        String name = null;
        // Keeps the name of the last entry whose pid matches. If the target is missing, name stays
        // null and the assertion below fails.
        for (int i = 0; i < processes.length(); i++) if (processes.getJSONObject(i).getLong("pid") == target.pid()) name = processes.getJSONObject(i).getString("name");
        assertEquals("autogg_target", name);
    }

    @Test public void backendSwitchesThroughMemoryAndConfigAndUnknownOnesAreRefused() throws Exception {
        // Attaching first lets the test see that a backend switch leaves the engine detached.
        call(router, "POST", "/api/attach", "pid", target.pid());
        JSONObject driver = call(router, "POST", "/api/memory", "backend", "snowflake").getJSONObject("driver");
        assertEquals("snowflake", driver.getString("backend"));
        assertFalse(driver.getBoolean("attached"));
        // The memory route both swaps the driver and writes memory.backend into the config.
        assertEquals("snowflake", config.get().getJSONObject("memory").getString("backend"));
        // The reverse path: saving config with a new memory.backend pushes it into the running
        // engine.
        JSONObject saved = call(router, "POST", "/api/config", "memory", new JSONObject().put("backend", "wanmain"));
        assertEquals("wanmain", saved.getJSONObject("memory").getString("backend"));
        assertEquals("wanmain", engine.status().getJSONObject("driver").getString("backend"));
        fails("未知驱动后端", () -> call(router, "POST", "/api/memory", "backend", "kvm"));
        // A second ConfigStore rereads the file from disk, which proves the refused "kvm" switch
        // never overwrote the saved "wanmain".
        assertEquals("wanmain", new ConfigStore(new File(tmp.getRoot(), "config.json")).get().getJSONObject("memory").getString("backend"));
    }

    @Test public void engineRefusesSearchesWithoutTargetUnknownTypesAndFilters() throws Exception {
        // Runs before /api/attach, so the search fails for lack of a target rather than for its
        // arguments.
        fails("尚未附加", () -> call(router, "POST", "/api/search", "value", "1"));
        call(router, "POST", "/api/attach", "pid", target.pid());
        fails("未知类型", () -> call(router, "POST", "/api/search", "value", "1", "type", "i128"));
        // A valid unknown-value scan comes first, so the filter call that follows is refused for
        // its kind "bigger" and not for a missing scan.
        call(router, "POST", "/api/unknown", "type", "i32");
        fails("未知过滤", () -> call(router, "POST", "/api/filter", "kind", "bigger"));
    }

    @Test public void configMergesSavesReloadsAndKeepsTheKeyBehindItsMask() throws Exception {
        // Merges only api_key and model into the ai section and leaves the other ai keys in place.
        call(router, "POST", "/api/config", "ai", new JSONObject().put("api_key", "sk-secret-abcd").put("model", "m2"));
        JSONObject shown = call(router, "GET", "/api/config").getJSONObject("ai");
        // The key is shown as four bullets plus its last four characters, so "sk-secret-abcd"
        // reads back as "••••abcd".
        assertEquals("••••abcd", shown.getString("api_key"));
        // base_url was never posted, so the value here comes from defaults merged into the
        // section.
        assertEquals("https://api.deepseek.com", shown.getString("base_url"));
        // Posts the masked object straight back with one change. The store must treat the masked
        // key as "unchanged" and keep the real one.
        call(router, "POST", "/api/config", "ai", shown.put("temperature", 0.2));
        JSONObject ai = new ConfigStore(new File(tmp.getRoot(), "config.json")).get().getJSONObject("ai");
        assertEquals("sk-secret-abcd", ai.getString("api_key"));
        assertEquals("m2", ai.getString("model"));
        assertEquals(0.2, ai.getDouble("temperature"), 0);
        // vision was never set, so this checks that a default survives the save and the reload.
        assertTrue(ai.getBoolean("vision"));
    }
}

package com.zennetec.stubs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import com.zennetec.app.AndroidEngine;
import com.zennetec.app.Types;

import org.json.JSONObject;

/**
 * Stand-in for the kernel memory drivers (backends wanmain, snowflake, auto): reads and writes the
 * attached process through /proc/PID/mem, which needs root as the drivers do.
 */
public class ProcMemDriver implements AndroidEngine.MemoryAccess {
    private String backend;
    private long pid;
    private RandomAccessFile mem;

    public ProcMemDriver(String backendId) { backend = backendId; }

    @Override public synchronized void attach(long target) throws Exception {
        detach();
        try { mem = new RandomAccessFile("/proc/" + target + "/mem", "rw"); }
        catch (IOException e) { throw new Types.EngineException("驱动无法打开进程 " + target + " 的内存: " + e.getMessage()); }
        pid = target;
    }

    @Override public synchronized void detach() throws Exception {
        pid = 0;
        if (mem != null) try { mem.close(); } finally { mem = null; }
    }

    /** Returns the bytes read; a read cut short by an unmapped page returns what came before it. */
    @Override public synchronized byte[] read(long address, int length) throws Exception {
        if (mem == null) throw new Types.EngineException("驱动未附加进程");
        byte[] data = new byte[length];
        int done = 0;
        try {
            mem.seek(address);
            for (int n; done < length && (n = mem.read(data, done, length - done)) > 0; ) done += n;
        } catch (IOException ignored) {}
        return done == length ? data : Arrays.copyOf(data, done);
    }

    @Override public synchronized boolean write(long address, byte[] data) throws Exception {
        if (mem == null) throw new Types.EngineException("驱动未附加进程");
        try { mem.seek(address); mem.write(data); return true; } catch (IOException e) { return false; }
    }

    @Override public synchronized JSONObject status() {
        return new JSONObject().put("backend", backend).put("attached", mem != null).put("pid", pid);
    }

    @Override public synchronized void setBackend(String backendId) throws Exception {
        if (!backendId.equals("wanmain") && !backendId.equals("snowflake") && !backendId.equals("auto")) throw new Types.EngineException("未知驱动后端: " + backendId);
        backend = backendId;
    }

    @Override public void close() throws Exception { detach(); }
}

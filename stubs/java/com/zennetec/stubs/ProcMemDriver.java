package com.zennetec.stubs;

import com.zennetec.app.AndroidEngine;

import org.json.JSONObject;

/** Bare declaration until the memory driver stand-in lands. */
public class ProcMemDriver implements AndroidEngine.MemoryAccess {
    public ProcMemDriver(String backendId) {}
    @Override public void attach(long pid) throws Exception { throw new UnsupportedOperationException("not yet"); }
    @Override public void detach() throws Exception { throw new UnsupportedOperationException("not yet"); }
    @Override public byte[] read(long address, int length) throws Exception { throw new UnsupportedOperationException("not yet"); }
    @Override public boolean write(long address, byte[] data) throws Exception { throw new UnsupportedOperationException("not yet"); }
    @Override public JSONObject status() { throw new UnsupportedOperationException("not yet"); }
    @Override public void close() {}
}

package com.zennetec.app;

import java.io.IOException;

/** Read-only access to the files shipped with the app, by logical path. */
public interface Assets {
    boolean exists(String logicalPath);
    byte[] read(String logicalPath) throws IOException;
}

package com.zennetec.app;

import java.io.File;

/** Bare declaration until the helper runtime issue lands. */
public final class HelperValidation {
    private HelperValidation() {}
    public static String digest(File workspace) throws Exception { throw new UnsupportedOperationException("not yet"); }
}

package com.zennetec.app;

import android.app.Activity;

/** Bare declaration until the start issue lands. */
public class MainActivity extends Activity {
}

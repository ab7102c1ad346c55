/*
 * One static flag, off until setVisiable(true), gates the debug, warning and error wrappers, so
 * all library logging stays silent by default.
 */
package com.selrelia.android.core;

import android.util.Log;

/**
 * Log switch of the library: writes to android.util.Log only while visible.
 */
public class PnrLog {
    /**
     * Static, so a single call turns logging on or off for every caller in the process.
     */
    private static boolean visiable = false;

    public static void setVisiable(boolean b) {
        visiable = b;
    }

    public static void d(String tag, String msg) {
        if (visiable) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (visiable) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (visiable) {
            Log.e(tag, msg);
        }
    }
}

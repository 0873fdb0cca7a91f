/*
 * Static wrappers that pass each message straight to android.util.Log at the matching level. Only
 * the one-argument i uses the fixed tag TS; the other methods take the caller's tag.
 */
package com.ts.lib.common;

import android.util.Log;

/**
 * 日志，输出到 android.util.Log
 */
public final class Logger {
    private static final String TAG = "TS";

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

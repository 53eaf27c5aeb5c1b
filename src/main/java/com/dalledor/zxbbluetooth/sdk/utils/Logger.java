/*
 * Sends every log call through one flag, off by default, and writes under the tag ZxbBluetooth.
 * BluetoothTest.debugTurnsTheLogOnAndOff checks setDebug through that tag.
 */
package com.dalledor.zxbbluetooth.sdk.utils;

import android.util.Log;

/**
 * 文件说明: 日志 (debug开启时写入android.util.Log)
 */

public class Logger {
    private static final String TAG = "ZxbBluetooth";

    /**
     * Static, so one setDebug call turns logging on or off for every caller in the process.
     */
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String msg) {
        if (sDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (sDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (sDebug) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (sDebug) {
            Log.e(TAG, msg);
        }
    }
}

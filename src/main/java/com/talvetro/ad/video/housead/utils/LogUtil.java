/*
 * Forwards error, debug and verbose messages to the Android log, under a fixed tag or a given one;
 * String.valueOf logs a null message as "null".
 */
package com.talvetro.ad.video.housead.utils;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log.
 */
public class LogUtil {

    private static final String TAG = "HouseAdVideo";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}

/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.ralnolin.utils;

import android.util.Log;

/** 日志工具 */
public class L {
    private static final String TAG = "ralnolin";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

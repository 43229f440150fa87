/*
 * Writes error-level messages to the Android log under one fixed tag.
 */
package com.valmetra.networkutil.log;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "NetWorkUtil";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

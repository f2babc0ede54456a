/*
 * Writes messages to logcat under one shared tag at debug, info, warning or error level.
 */
package com.elnonia.library.util;

import android.util.Log;

import com.elnonia.shared.library.util.ThreadDetect;

public class UnityLog {
    private static final String TAG = "Unity";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Logs the message as an error only when called on the main thread.
     */
    public static void logErrorOnUiThread(String message) {
        // ThreadDetect compares loopers, so from a worker thread or from a thread without a looper
        // nothing is written.
        if (ThreadDetect.isUiThread()) {
            error(message);
        }
    }
}

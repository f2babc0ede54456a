/*
 * Tells whether the calling thread runs the main looper.
 */
package com.elnonia.shared.library.util;

import android.os.Looper;

public class ThreadDetect {
    public static boolean isUiThread() {
        // A thread with no looper gets null here, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

/*
 * Sends error and verbose messages to the Android log under one tag.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
    private static final String TAG = "MRGService";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void vp(String message) {
        Log.v(TAG, message);
    }
}

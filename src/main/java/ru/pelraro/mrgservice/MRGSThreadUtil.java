/*
 * Runs a task either on the main thread through a Handler or on a new thread per call.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

public class MRGSThreadUtil {
    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void invokeInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
}

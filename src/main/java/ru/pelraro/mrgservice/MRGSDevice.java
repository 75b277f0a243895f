/*
 * Holds the application context, set by MRGService.init, to tell whether a network is connected.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MRGSDevice {
    /**
     * Null until init runs, so instance() returns null before MRGService.init.
     */
    private static MRGSDevice self;
    private final Context context;

    private MRGSDevice(Context context) {
        this.context = context;
    }

    static void init(Context context) {
        self = new MRGSDevice(context);
    }

    public static MRGSDevice instance() {
        return self;
    }

    /**
     * 1 with a connected network, else 0.
     */
    public int getReachability() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the result is 0.
        return info != null && info.isConnected() ? 1 : 0;
    }
}

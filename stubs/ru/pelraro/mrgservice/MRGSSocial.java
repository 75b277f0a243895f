package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * Stand-in for the core's social reporting, which sends to the core's own backend, a server
 * that can't be had here: it only logs what it is given.
 */
public class MRGSSocial {
    public static void onLogin(String social) {
        MRGSLog.vp("MRGSSocial onLogin " + social);
    }

    public static void setUserInfo(Bundle userInfo) {
        MRGSLog.vp("MRGSSocial setUserInfo " + userInfo);
    }
}

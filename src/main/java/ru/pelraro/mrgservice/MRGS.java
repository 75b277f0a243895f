package ru.pelraro.mrgservice;

import java.security.SecureRandom;

public class MRGS {
    private static final SecureRandom random = new SecureRandom();

    /**
     * Seconds since the epoch.
     */
    public static long timeUnix() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A number from min (inclusive) to max (exclusive).
     */
    public static int random(int min, int max) {
        return min + random.nextInt(max - min);
    }
}

/*
 * A HashMap whose get falls back to a default when the key has no mapping; a key mapped to null
 * still gives null.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {
    public Object get(Object key, Object defaultValue) {
        return getOrDefault(key, defaultValue);
    }
}

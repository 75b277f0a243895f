package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class MRGSJson {
    /**
     * The members of a JSON object, numbers that fit an int as Integer; null when json is not an
     * object.
     */
    public static MRGSMap mapWithString(String json) {
        try {
            JSONObject object = new JSONObject(json);
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}

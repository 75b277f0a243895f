/*
 * Reads the query of a redirect URL into a Bundle, and URL-encodes single values as UTF-8.
 */
package ru.pelraro.mrgservice.facebook.data;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utility {
    /**
     * The query parameters of url, decoded.
     */
    public static Bundle parseResponseUri(String url) {
        Uri uri = Uri.parse(url);
        Bundle params = new Bundle();
        for (String name : uri.getQueryParameterNames()) {
            // For a repeated name only the first value is kept.
            params.putString(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static String encodeUrl(String value) {
        try {
            // Form encoding, so a space becomes '+'. Every Java platform supports UTF-8, so the
            // catch is not reached.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

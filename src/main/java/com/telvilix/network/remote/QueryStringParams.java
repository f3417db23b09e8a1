/*
 * Builds a URL query string from key and value pairs kept in insertion order. Each key and value
 * is encoded with Uri.encode, so {a: "x y", b: "1"} yields "a=x%20y&b=1", and an empty map yields
 * "".
 */
package com.telvilix.network.remote;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query string parameters in the order they were put.
 */
public class QueryStringParams extends LinkedHashMap<String, String> {

    /**
     * The URL-encoded "k1=v1&k2=v2" form, without the leading "?".
     */
    public String getParamString() {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            // The builder is empty only before the first pair, because even an empty key and value
            // append "=". So every later pair, and only a later pair, is prefixed with "&".
            builder.append(builder.length() > 0 ? "&" : "").append(Uri.encode(entry.getKey()))
                    .append('=').append(Uri.encode(entry.getValue()));
        }
        return builder.toString();
    }
}

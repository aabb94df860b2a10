package com.igaworks.adbrix.internal.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Emptiness checks for text and JSON.
 */
public abstract class StringUtils2 {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(JSONObject value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(JSONArray value) {
        return value == null || value.length() == 0;
    }

    public static boolean isValid(Object value) {
        return value != null;
    }

    public static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }
}

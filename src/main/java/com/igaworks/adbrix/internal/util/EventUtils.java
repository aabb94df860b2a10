package com.igaworks.adbrix.internal.util;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.constants.ABEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rules for event names and event properties.
 */
public abstract class EventUtils {
    public static final int MAX_KEY_LENGTH = 128;
    public static final int MAX_VALUE_LENGTH = 1024;

    /**
     * An "abx:" name, or one of the events the SDK sends itself.
     */
    public static boolean isAbxEvent(String eventName) {
        return eventName.startsWith("abx:")
                || ABEvent.START_SESSION.equals(eventName)
                || ABEvent.END_SESSION.equals(eventName)
                || ABEvent.DEEPLINK_OPEN.equals(eventName)
                || ABEvent.DAILY_FIRST_OPEN.equals(eventName);
    }

    /**
     * Letters, digits, '_' and ':' only, at most MAX_KEY_LENGTH characters.
     */
    public static boolean isValidKey(String key) {
        if (key.length() <= MAX_KEY_LENGTH && key.matches("[A-Za-z0-9_:]+")) return true;
        Adbrix.getInstance().getLogger().w("EventUtils", "invalid property key: " + key, false);
        return false;
    }

    /**
     * No null and no object; an array only under "abx:items".
     */
    public static boolean isValidValue(String key, Object value) {
        boolean valid = value != null && value != JSONObject.NULL && !(value instanceof JSONObject)
                && (!(value instanceof JSONArray) || "abx:items".equals(key));
        if (!valid) Adbrix.getInstance().getLogger().w("EventUtils", "invalid property value: " + key, false);
        return valid;
    }

    /**
     * Text is cut to MAX_VALUE_LENGTH characters; other values stay as they are.
     */
    public static Object convertValue(String key, Object value) {
        if (value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH) {
            return ((String) value).substring(0, MAX_VALUE_LENGTH);
        }
        return value;
    }
}

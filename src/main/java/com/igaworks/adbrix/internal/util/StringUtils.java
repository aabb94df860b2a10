/*
 * Static helpers for joining, measuring and formatting text, plus emptiness checks for strings,
 * JSON objects and JSON arrays, where null always counts as empty.
 */
package com.igaworks.adbrix.internal.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text helpers, and emptiness checks for text and JSON.
 */
public abstract class StringUtils {
    /**
     * Joins the text of each value, with "null" for a null one.
     */
    public static String concat(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            builder.append(value);
        }
        return builder.toString();
    }

    public static String join(Object... values) {
        // Same result as concat, with no separator; for example, join("a", 1) gives a1.
        return concat(values);
    }

    public static int byteLength(String text) {
        // Counts UTF-8 bytes, not characters. For example, two Korean syllables give 6, and null
        // gives 0.
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // One decimal with a US locale, so the separator is always a point. For example, 1048575
        // is still under 1024*1024 and gives 1024.0 KB.
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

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
        // Unlike isEmpty, whitespace-only text such as "  " counts as having no text.
        return value != null && value.trim().length() > 0;
    }
}

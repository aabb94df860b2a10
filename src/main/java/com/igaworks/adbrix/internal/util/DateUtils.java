/*
 * Makes date formats fixed to UTC and US locale rules. Each call returns a new SimpleDateFormat,
 * since instances are not thread-safe to share.
 */
package com.igaworks.adbrix.internal.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils {
    /**
     * A new format in Locale.US, set to UTC.
     */
    public static SimpleDateFormat getDateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}

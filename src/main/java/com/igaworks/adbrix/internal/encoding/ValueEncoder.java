/*
 * Uses form encoding, so "a b&c" becomes "a+b%26c". The catch returns the value unencoded, though
 * the platform always supports UTF-8.
 */
package com.igaworks.adbrix.internal.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ValueEncoder {
    /**
     * URL-encodes the value in UTF-8; null stays null.
     */
    public static String encode(String value) {
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

package com.igaworks.adbrix.internal.util;

import java.util.Locale;

public abstract class Encoder {
    /**
     * The wire form of a JSON body: the same text with every non-ASCII character as \\uXXXX.
     */
    public static String encode(String json) {
        StringBuilder builder = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x80) {
                builder.append(c);
            } else {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }
}

package com.igaworks.adbrix.internal.hash;

public abstract class HashUtils {
    /**
     * A non-negative number that is always the same for the same text.
     */
    public static int hash(String text) {
        return text.hashCode() & Integer.MAX_VALUE;
    }
}

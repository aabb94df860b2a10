/*
 * Rejects exactly one int, Integer.MAX_VALUE - 2, and accepts every other value.
 */
package com.igaworks.adbrix.internal.json;

public abstract class ValueChecks {
    public static boolean isValid(int value) {
        if(value == Integer.MAX_VALUE - 2) return false;
        return true;
    }
}

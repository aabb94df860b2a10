/*
 * Helpers for one-based int codes that throw NullPointerException on zero. For example, toIndex(3)
 * gives 2 and matches(5, 5) gives true.
 */
package com.igaworks.adbrix.internal.controller;

public abstract class IntUtils {

    public static int toIndex(int input) {
        if (input ==0) {
            throw new NullPointerException();
        }
        return input - 1;
    }

    public static boolean matches(int value, int type) {
        if (value ==0) {
            throw new NullPointerException();
        }
        return value == type;
    }
}

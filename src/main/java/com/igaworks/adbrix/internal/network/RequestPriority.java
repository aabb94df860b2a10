/*
 * Three priority levels, with ordinals HIGH 0, NORMAL 1 and LOW 2.
 */
package com.igaworks.adbrix.internal.network;

public enum RequestPriority {
    HIGH, NORMAL, LOW
}

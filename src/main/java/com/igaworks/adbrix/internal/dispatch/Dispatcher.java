package com.igaworks.adbrix.internal.dispatch;

/**
 * Runs the SDK's work off the caller's thread.
 */
public interface Dispatcher {
    void start();
}

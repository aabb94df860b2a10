/*
 * Listener interface with one no-argument method, called when a step finishes.
 */
package com.igaworks.adbrix.internal.callback;

public interface FinishedListener {
    void onFinished();
}

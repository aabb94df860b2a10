/*
 * Callback interface with one no-argument method that signals an operation has completed.
 */
package com.igaworks.adbrix.internal.callback;

public interface FinishedCallback {
    void onFinished();
}

/*
 * Final callback of the init step chain. It reaches the holder through its step listener and, only
 * when the holder has a callback, marks the controller initialized and then calls that callback.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.FinishedCallback;

public final class InitFinishedCallback implements FinishedCallback {

    public final InitStepListener step;

    public InitFinishedCallback(final InitStepListener step) {
        this.step = step;
    }

    @Override
    public void onFinished() {

        InitHolder holder = step.holder;
        FinishedCallback callback = holder.callback;
        if (callback != null) {
            holder.controller.initialized = true;
            callback.onFinished();
        }

    }
}

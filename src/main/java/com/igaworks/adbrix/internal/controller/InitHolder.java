/*
 * Pairs a controller with the callback to notify when its initialization finishes, so the init
 * step listener and its finished callback can share them.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.FinishedCallback;

public final class InitHolder {
    public final DefaultController controller;
    public final FinishedCallback callback;

    public InitHolder(DefaultController controller, FinishedCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }
}

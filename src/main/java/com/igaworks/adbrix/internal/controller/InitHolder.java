package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.CompletionCallback;

/**
 * Carries the controller and the caller's callback across the asynchronous init steps. The
 * callback may be null.
 */
public final class InitHolder {
    public final DefaultController controller;
    public final CompletionCallback callback;

    public InitHolder(DefaultController controller, CompletionCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }
}

/*
 * Completion callback for PostFinishedListener. When the listener holds a callback, it marks the
 * listener's controller initialized and then calls that callback; when the callback is null,
 * nothing happens.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.FinishedCallback;

public final class PostFinishedCallback implements FinishedCallback {

    public final PostFinishedListener owner;

    public PostFinishedCallback(PostFinishedListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {

        PostFinishedListener listener = owner;
        FinishedCallback callback = listener.callback;
        if (callback != null) {
            listener.controller.initialized = true;
            callback.onFinished();
        }

    }
}

package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.CompletionCallback;
import com.igaworks.adbrix.internal.callback.FinishedListener;

/**
 * Same chaining as InitStepListener, but it holds the controller and callback directly instead of
 * going through an InitHolder.
 */
public final class PostFinishedListener implements FinishedListener {

    public final DefaultController controller;
    public final CompletionCallback callback;

    public PostFinishedListener(DefaultController controller, CompletionCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onFinished() {
        DefaultController.runStep(controller, new PostFinishedCallback(this));
    }
}

/*
 * Listener that, when notified, runs the controller's next step with a PostFinishedCallback that
 * wraps this listener. It carries its own controller and callback, the same pair that InitHolder
 * carries for InitStepListener.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.FinishedCallback;
import com.igaworks.adbrix.internal.callback.FinishedListener;

public final class PostFinishedListener implements FinishedListener {

    public final DefaultController controller;
    public final FinishedCallback callback;

    public PostFinishedListener(DefaultController controller, FinishedCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onFinished() {
        DefaultController.runStep(controller, new PostFinishedCallback(this));
    }
}

/*
 * When notified, runs the controller's next step with an InitFinishedCallback that wraps this
 * listener, so the holder's callback fires after that step.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.FinishedListener;

public final class InitStepListener implements FinishedListener {
    public final InitHolder holder;

    public InitStepListener(InitHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onFinished() {
        DefaultController.runStep(holder.controller, new InitFinishedCallback(this));
    }
}

/*
 * Request callback for the initialization request. It passes the request, the response and a
 * finished callback to the controller's init routine and logs completion. Unlike the enable path,
 * it forwards the caller's callback so that caller can be notified.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.FinishedCallback;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.network.RequestCallback;

public final class InitCallback implements RequestCallback {

    public final DefaultController controller;
    public final FinishedCallback callback;

    public InitCallback(final DefaultController controller, final FinishedCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onResponse(Request request, HttpResponse response) {
        DefaultController.runInit(controller, request, response, callback);
        controller.logger.i("DefaultController", "initialize complete.", false);
    }
}

/*
 * Request callback for re-enabling the SDK. On any response it reruns the controller's init
 * routine with no finished callback and then logs completion.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.network.RequestCallback;

public final class EnableCallback implements RequestCallback {

    public final DefaultController controller;

    public EnableCallback(DefaultController controller) {
        this.controller = controller;
    }
    
    @Override
    public void onResponse(Request request, HttpResponse response) {
        // Passing null as the callback means no caller is notified when this reinitialization
        // finishes.
        DefaultController.runInit(controller, request, response, null);
        controller.logger.i("DefaultController", "enable and reinitialize complete.", false);
    }
}

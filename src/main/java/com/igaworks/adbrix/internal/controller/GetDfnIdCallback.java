/*
 * Handles the response to a request that fetches a dfn id. The response is parsed into a
 * DfnIdResponse, a successful result is stored in the preference store, and then the optional
 * finished callback is called.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.callback.FinishedCallback;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.http.DfnIdResponse;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.network.RequestCallback;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

public final class GetDfnIdCallback implements RequestCallback {

    public final DefaultController controller;
    public final FinishedCallback callback;

    public GetDfnIdCallback(final DefaultController controller, final FinishedCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onResponse(Request request, HttpResponse response) {
        controller.logger.i("DefaultController", "send get dfn id", false);

        DfnIdResponse dfnIdResponse = new DfnIdResponse(
                response.code,
                request.getUrl(),
                response.body,
                request.getTraceId()
        );

        // On failure nothing is written, so any id saved earlier stays in place.
        if (dfnIdResponse.isSuccess()) {
            String dfnId = dfnIdResponse.dfnId;
            ((PreferenceStore) controller.preference).putString("U1RSSU5HX0RGTl9JRA==", dfnId);
        }

        // The callback runs whether or not the request succeeded, so the caller's next step goes
        // ahead either way.
        if (callback != null) {
            callback.onFinished();
        }

    }
}

package com.igaworks.adbrix.internal.network;

import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.http.HttpResponse;

/**
 * Receives the final answer to an enqueued request.
 */
public interface RequestCallback {
    void onResponse(Request request, HttpResponse response);
}

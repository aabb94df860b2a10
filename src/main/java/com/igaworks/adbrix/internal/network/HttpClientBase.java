package com.igaworks.adbrix.internal.network;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.support.logger.Logger;

/**
 * Settings and listener shared by the SDK's HTTP clients.
 */
public abstract class HttpClientBase {
    public final Dispatcher dispatcher;
    public final NetworkRequestListener listener;
    public final Logger logger;
    public int connectTimeout = 10 * 1000;
    public int readTimeout = 10 * 1000;
    public int maxRetry = 3;
    public long retryDelay = 1000L;
    public RequestPriority priority = RequestPriority.NORMAL;
    public RequestPriority retryPriority = RequestPriority.NORMAL;

    public HttpClientBase(Dispatcher dispatcher, NetworkRequestListener listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Tells the listener, if any, that a request has ended.
     */
    public final void notifyListener(HttpResponse response) {
        if (listener != null) {
            listener.onRequestFinished(response.url, response.code, response.body);
        }
    }

    /**
     * A response for a request that got no answer from the server; the message is its body.
     */
    public final HttpResponse createErrorResponse(int code, Exception exception, String message, Request request) {
        logger.w("HttpClient", message + " (" + exception + ")", false);
        HttpResponse response = new HttpResponse(code, request == null ? null : request.getUrl(), message,
                request == null ? null : request.getTraceId());
        notifyListener(response);
        return response;
    }
}

/*
 * Makes a single HTTP attempt for HttpV1Client by calling the client's static helpers in order on
 * one connection, and disconnects that connection in every case. A response that is read is logged
 * and handed to the client's listener before its status code decides between re-enqueueing and the
 * callback. A failed read never reaches the listener.
 */
package com.igaworks.adbrix.internal.network;

import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.http.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * One attempt at a request. A server error (5xx) or an I/O failure goes back to enqueue with the
 * next retry count; any other answer goes to the callback.
 */
public final class RetryTask implements Runnable {
    public final HttpV1Client client;
    public final Request request;
    public final RequestCallback callback;
    /**
     * The count this attempt was enqueued with; each retry passes it on plus one.
     */
    public final int retryCount;

    public RetryTask(HttpV1Client client, Request request, RequestCallback callback, int retryCount) {
        this.client = client;
        this.request = request;
        this.callback = callback;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        HttpResponse response;
        try {
            // The steps must run in this order: open, send the body, then read. An IOException
            // from any of them goes to the catch.
            connection = HttpV1Client.createConnection(client, request);
            HttpV1Client.writeRequestBody(client, connection, request.getBody());
            response = HttpV1Client.readResponse(request, client, connection);
        } catch (IOException e) {
            // Logged with debugOnly false, so the warning prints outside debug mode too.
            client.logger.w("HttpV1Client", e, false);
            client.enqueue(request, callback, retryCount + 1);
            // Returning here skips both the listener and the callback, so neither learns of an
            // attempt that failed with an exception.
            return;
        } finally {
            // Runs on both paths, including after the return in the catch.
            if (connection != null) connection.disconnect();
        }

        client.logger.d("HttpV1Client", request.getUrl() + " -> " + response.code + " " + response.body, true);
        // The listener sees every status, including a 5xx that is about to be retried.
        client.notifyListener(response);
        // For example, 503 is re-enqueued with the count plus one, while 404 goes to the callback.
        if (response.code >= 500) {
            client.enqueue(request, callback, retryCount + 1);
        } else {
            callback.onResponse(request, response);
        }
    }
}

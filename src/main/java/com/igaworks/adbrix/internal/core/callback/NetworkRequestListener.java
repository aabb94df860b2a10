package com.igaworks.adbrix.internal.core.callback;

/**
 * Told of every request the SDK's HTTP client finishes.
 */
public interface NetworkRequestListener {
    void onRequestFinished(String url, int statusCode, String body);
}

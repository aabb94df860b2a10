package com.igaworks.adbrix.internal.http;

/**
 * A server's answer: its status code (-1 when there was none) and body.
 */
public class HttpResponse {
    public final int code;
    public final String url;
    public final String body;
    public final String traceId;

    public HttpResponse(int code, String url, String body, String traceId) {
        this.code = code;
        this.url = url;
        this.body = body;
        this.traceId = traceId;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}

package com.igaworks.adbrix.internal.core.request;

import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.internal.body.RequestBody;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.Date;
import java.util.UUID;

/**
 * A request to the back end: POST of its body to the base URL plus its path.
 */
public abstract class Request {
    public enum Method { GET, POST }

    public final RequestBody body = new RequestBody();
    public final String traceId = UUID.randomUUID().toString();
    public Date eventDate = new Date(System.currentTimeMillis());

    public abstract String getPath();

    /**
     * Null when no base URL is set.
     */
    public String getUrl() {
        String baseUrl = AdbrixProperties.getServerUrl();
        return StringUtils.isEmpty(baseUrl) ? null : baseUrl + "/" + getPath();
    }

    public Method getMethod() {
        return Method.POST;
    }

    public RequestBody getBody() {
        return body;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setEventDate(Date date) {
        this.eventDate = date;
    }
}

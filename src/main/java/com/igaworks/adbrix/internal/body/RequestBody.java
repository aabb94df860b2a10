package com.igaworks.adbrix.internal.body;

import org.json.JSONObject;

/**
 * A request's JSON; when encoded, it is sent in Encoder's form.
 */
public final class RequestBody {
    public JSONObject json;
    public boolean encoded;
}

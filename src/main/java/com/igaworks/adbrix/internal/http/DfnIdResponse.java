/*
 * Parses dfn_id once, in the constructor, and makes success depend on it, so a 2xx answer without
 * a usable id counts as a failure.
 */
package com.igaworks.adbrix.internal.http;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONException;

/**
 * The answer to the dfn id request: {"dfn_id": "..."}.
 */
public final class DfnIdResponse extends HttpResponse {
    public final String dfnId;

    public DfnIdResponse(int code, String url, String body, String traceId) {
        super(code, url, body, traceId);
        String id = null;
        // Calls super.isSuccess rather than the override, because the override reads dfnId, which
        // is not yet assigned at this point.
        if (super.isSuccess() && !StringUtils.isEmpty(body)) {
            try {
                // With a null fallback, optString leaves id null when the field is missing; a body
                // that is not JSON is logged and also leaves it null.
                id = new BaseJSONObject(body).optString("dfn_id", null);
            } catch (JSONException e) {
                Adbrix.getInstance().getLogger().w("DfnIdResponse", e, true);
            }
        }
        this.dfnId = id;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && !StringUtils.isEmpty(dfnId);
    }
}

/*
 * Builds its body once, in the constructor, from the inherited eventDate and the stored and device
 * data, and posts it to the path given at construction. INIT and DFN_ID are the two path values
 * offered.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;

import org.json.JSONException;

/**
 * A request whose body is only {"common": ...}: the init and dfn id requests.
 */
public final class CommonRequest extends Request {
    public static final String INIT = "init";
    public static final String DFN_ID = "dfn_id";

    public final String path;

    public CommonRequest(String path, KeyValueStore store, DeviceProfile deviceProfile, IdentityProvider deviceIdProvider) {
        this.path = path;
        BaseJSONObject json = new BaseJSONObject();
        try {
            // Reads eventDate as it stands when the constructor runs. Unlike EventRequest, no
            // override here rebuilds the body when the date changes later.
            json.put("common", new CommonPropertyProvider(eventDate, store, deviceProfile, deviceIdProvider).buildRequestInfo());
        } catch (JSONException e) {
            // On a JSON error the body is still assigned below, without the common key.
            Adbrix.getInstance().getLogger().w("CommonRequest", e, true);
        }
        // body.encoded is left untouched here, unlike in EventRequest.
        body.json = json;
    }

    @Override
    public String getPath() {
        return path;
    }
}

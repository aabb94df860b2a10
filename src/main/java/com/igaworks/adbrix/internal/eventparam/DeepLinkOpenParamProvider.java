/*
 * Builds the parameters of a deep-link open event. These are the two order numbers set by the base
 * constructor, plus the deep-link payload, ad key and tracker id, each added only when it is
 * non-empty.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONException;

public final class DeepLinkOpenParamProvider extends BaseEventParamProvider {
    public final String payload;
    public final String adKey;
    public final String trackerId;

    public DeepLinkOpenParamProvider(KeyValueStore preference, String payload, String adKey, String trackerId) {
        super(preference);
        this.payload = payload;
        this.adKey = adKey;
        this.trackerId = trackerId;
    }

    /**
     * Changes and returns the shared root, so a second call repeats the same puts on the same
     * object. A null or empty argument leaves its key out rather than writing an empty value.
     */
    public final PrefixedValueJSONObject buildParams() {
        try {
            if (!StringUtils.isEmpty(payload))
                root.put("abx:deeplink_payload", payload);
            if (!StringUtils.isEmpty(adKey))
                root.put("abx:deeplink_adkey", adKey);
            if (!StringUtils.isEmpty(trackerId))
                root.put("abx:abx_tracker_id", trackerId);
        } catch (JSONException e) {
            logger.w("DeepLinkOpenParamProvider", e, true);
        }
        return root;
    }
}

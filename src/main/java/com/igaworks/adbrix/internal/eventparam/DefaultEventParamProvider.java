/*
 * Copies every entry of a caller-supplied JSON object into root, on top of the order numbers from
 * the base class. Login and logout providers extend this class, put their own keys first and then
 * call this method.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class DefaultEventParamProvider extends BaseEventParamProvider {
    private static final String TAG = "DefaultEventParamProvider";

    private final JSONObject eventParam;

    public DefaultEventParamProvider(KeyValueStore preference, JSONObject eventParam) {
        super(preference);
        this.eventParam = eventParam;
    }

    public PrefixedValueJSONObject buildParams() {
        //-- add event param
        if(!StringUtils.isEmpty(eventParam)) {
            try {
                Iterator<String> keys = eventParam.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = eventParam.get(key);
                    // Caller keys overwrite same-named keys already in root, including the order
                    // numbers and any keys a subclass put before calling super.
                    root.put(key, value);
                }

            } catch (Exception e) {
                // Any failure stops the copy partway, and the entries copied before it stay in
                // root.
                Adbrix.getInstance().getLogger().w(TAG, e, true);
            }
        }
        return root;
    }
}

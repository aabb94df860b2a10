/*
 * Login event parameters: the caller's parameters plus abx:is_user_id_changed, which is always put
 * as false before the copy.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;

import org.json.JSONException;

public final class LoginEventParamProvider extends DefaultEventParamProvider {

    public LoginEventParamProvider(KeyValueStore preference, BaseJSONObject eventParam) {
        super(preference, eventParam);
    }

    /**
     * The flag is put first and super then copies the caller's entries, so an
     * abx:is_user_id_changed key in eventParam replaces the false.
     */
    @Override
    public final PrefixedValueJSONObject buildParams() {
        try {
            root.put("abx:is_user_id_changed", false);
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("LoginEventParamProvider", e, true);
        }
        return super.buildParams();
    }
}

/*
 * Logout event parameters: records the user id that UserPropertyProvider held before logout and
 * whether one was set, then copies the caller's parameters through the parent class.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONException;

public final class LogoutEventParamProvider extends DefaultEventParamProvider {
    public final UserPropertyProvider userInfo;

    public LogoutEventParamProvider(
            KeyValueStore preference,
            BaseJSONObject eventParam,
            UserPropertyProvider userInfo) {
        super(preference, eventParam);

        this.userInfo = userInfo;
    }

    /**
     * isUserChanged becomes true only when abx:user_id is present and non-empty. If the key is
     * missing, prevUserId stays null and the flag stays false.
     */
    @Override
    public final PrefixedValueJSONObject buildParams() {
        boolean isUserChanged = false;
        Object prevUserId = null;

        if(userInfo.userProperties.has("abx:user_id")) {
            try {
                prevUserId = userInfo.userProperties.get("abx:user_id");
            } catch (JSONException e) {
                userInfo.logger.w("UserPropertyProvider", e, true);
            }
            // The cast expects the stored id to be a String; any other type throws
            // ClassCastException, which nothing here catches.
            String userId = (String) prevUserId;
            if(!StringUtils.isEmpty(userId))
                isUserChanged = true;
        }

        try {
            // Both keys are written before super.buildParams runs, so caller entries with the same
            // names replace them.
            root.put("abx:is_user_id_changed", isUserChanged);
            root.put("abx:prev_user_id", prevUserId);
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("LogoutEventParamProvider", e, true);
        }

        return super.buildParams();
    }
}

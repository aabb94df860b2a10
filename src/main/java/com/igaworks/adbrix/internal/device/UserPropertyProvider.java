/*
 * Loads the user-property snapshot from preferences when constructed. load() reads a stored ID,
 * parses a stored JSON string into a BaseJSONObject, wraps it in a PrefixedValueJSONObject and
 * keeps the hash of that object's string form in propertiesHash. Calling load() again overwrites
 * all three mutable fields.
 */
package com.igaworks.adbrix.internal.device;

import android.content.SharedPreferences;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;

import org.json.JSONException;

public final class UserPropertyProvider {

    public final KeyValueStore store;
    public final Logger logger;

    public PrefixedValueJSONObject userProperties;
    public int propertiesHash;
    public String storedId;

    public UserPropertyProvider(KeyValueStore store) {
        this.store = store;
        this.logger = Adbrix.getInstance().getLogger();
        load();
    }

    public final void load() {
        this.storedId = ((PreferenceStore) store).getString("U1RSSU5HX1VTRVJfUFJPUEVSVFlfU05BUFNIT1RfSUQ=");
        PreferenceStore preferenceStore = (PreferenceStore) store;
        SharedPreferences preferences = PreferenceStore.preferences;
        BaseJSONObject jsonObject = null;
        // This reads the raw SharedPreferences directly instead of going through a PreferenceStore
        // getter. A missing key gives null, which leads to an empty object below.
        String json = preferences.getString("SlNPTl9PQkpFQ1RfVVNFUl9QUk9QRVJUWQ==", null);
        if(json != null) {
            try {
                jsonObject = new BaseJSONObject(json);
            } catch (JSONException e) {
                // Unparseable JSON is logged and leaves jsonObject null, so the empty-object
                // branch runs.
                preferenceStore.logger.w("DefaultPreference", e, true);
            }
        }
        if(jsonObject != null) {
            // If wrapping throws, userProperties and propertiesHash keep their previous values,
            // which are null and 0 on the first load.
            try {
                userProperties = new PrefixedValueJSONObject(jsonObject);
                propertiesHash = userProperties.toString().hashCode();
            } catch (JSONException e) {
                logger.w("UserPropertyProvider", e, true);
            }
        } else {
            // With no stored JSON, the properties start as an empty object, and the hash is taken
            // from its string form so the hash always matches the current content.
            userProperties = new PrefixedValueJSONObject();
            propertiesHash = userProperties.toString().hashCode();
        }
    }
}

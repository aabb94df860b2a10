/*
 * Maps one entry of a remote config object to an int. The string stored under the key is decrypted
 * and looked up in a string-to-int table, and the result is fixed once, at construction.
 */
package com.igaworks.adbrix.internal.config;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.crypto.HashUtils;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버에서 내려오는 config 값에 대한 매핑
 * String -> Enum
 * **/
public final class RemoteConfigValue {
    public final String key;
    public final int value;
    public final Map values;
    public final JSONObject config;

    public RemoteConfigValue(String key, HashMap values, BaseJSONObject config) {
        this.key = key;
        this.values = values;
        this.config = config;
        // resolveValue reads key, values and config, so it must run after those three fields are
        // assigned.
        this.value = resolveValue();
    }

    /**
     * Returns -1 in four cases: config is empty, config lacks the key, reading the string throws,
     * or the decrypted text is not in values. For example, a decrypted value missing from values
     * gives -1.
     */
    public final int resolveValue() {

        if (StringUtils.isEmpty(config))
            return -1;

        if (!config.has(key))
            return -1;

        try {
            final String value = HashUtils.decrypt(config.getString(key));
            return values.containsKey(value) ? (int) values.get(value) : -1;
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("DecryptedRemoteConfig", e, true);
            return -1;
        }
    }
}

/*
 * JSONObject that maps JSON null and absent keys to Java null. put stores JSONObject.NULL for a
 * null value. get, getString and optString return null, or the given default, instead of throwing
 * or returning the text "null". optJSONObject returns a reparsed BaseJSONObject copy.
 */
package com.igaworks.adbrix.internal.json;

import com.igaworks.adbrix.Adbrix;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJSONObject extends JSONObject {

    public BaseJSONObject() {
        super();
    }

    public BaseJSONObject(String json) throws JSONException {
        super(json);
    }

    public BaseJSONObject(JSONObject object, String[] keys) throws JSONException {
        super(object, keys);
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        // A plain JSONObject.put with null removes the key; here the key is kept with an explicit
        // JSON null.
        if(value == null) {
            return super.put(key, JSONObject.NULL);
        } else {
            return super.put(key, value);
        }
    }

    @Override
    public final Object get(String key) throws JSONException {
        if (isNull(key)) return null;
        return super.get(key);
    }

    @Override
    public final String getString(String key) throws JSONException {
        // Checked before isNull because the base getString throws on a missing key.
        if(!super.has(key)) return null;
        if (isNull(key)) return null;
        return super.getString(key);
    }

    @Override
    public final String optString(String key) {
        // The base optString would return an empty string for a missing key; here the caller gets
        // null.
        if(!super.has(key)) return null;
        if (isNull(key)) return null;
        return super.optString(key);
    }

    @Override
    public final String optString(String key, String defaultValue) {
        if(!super.has(key)) return defaultValue;
        if (isNull(key)) return defaultValue;
        return super.optString(key, defaultValue);
    }

    @Override
    public final JSONObject optJSONObject(String key) {
        if(!super.has(key)) return null;
        if (isNull(key)) return null;
        // A value that is present but not an object gives null; otherwise a detached copy is
        // returned, not the live nested object.
        JSONObject obj = super.optJSONObject(key);
        if(obj == null) return null;
        JSONObject res = null;
        try {
            res = new BaseJSONObject(obj.toString());
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("BaseJSONObject", e, true);
        }
        return res;
    }
}

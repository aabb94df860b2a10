/*
 * JSONArray whose optJSONObject returns a BaseJSONObject copy, so objects read out of it get
 * null-tolerant accessors.
 */
package com.igaworks.adbrix.internal.json;

import com.igaworks.adbrix.Adbrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BaseJSONArray extends JSONArray {

    public BaseJSONArray() {
        super();
    }

    public BaseJSONArray(String json) throws JSONException {
        super(json);
    }

    /**
     * The copy is made by reparsing toString(), so edits to the result do not reach the array. A
     * missing or non-object element gives null, and a parse failure is logged and also gives null.
     */
    @Override
    public final JSONObject optJSONObject(int index) {
        JSONObject obj = super.optJSONObject(index);
        if(obj == null) return null;
        JSONObject res = null;
        try {
            res = new BaseJSONObject(obj.toString());
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("BaseJSONArray", e, true);
        }
        return res;
    }
}

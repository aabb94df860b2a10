/*
 * Turns any JSONObject into a BaseJSONObject by copying its top-level names through the
 * name-subset constructor. Null input, input with no names and input with zero names each give a
 * new empty object.
 */
package com.igaworks.adbrix.internal.json;

import com.igaworks.adbrix.Adbrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONWrapper {
    public static BaseJSONObject wrap(JSONObject obj) {
        if (obj == null) return new BaseJSONObject();

        JSONArray nameList = obj.names();

        if(nameList == null) return new BaseJSONObject();
        if(nameList.length() == 0) return new BaseJSONObject();

        String[] names = new String[nameList.length()];

        for (int i = 0; i < nameList.length(); i++) {
            try {
                // A name that cannot be read leaves its slot null, and the copy still proceeds
                // with the rest.
                names[i] = nameList.getString(i);
            } catch (JSONException e) {
                Adbrix.getInstance().getLogger().w("JSONWrapper", e, false);
            }
        }

        try {
            return new BaseJSONObject(obj, names);
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("JSONWrapper", e, false);
            return new BaseJSONObject();
        }
    }
}

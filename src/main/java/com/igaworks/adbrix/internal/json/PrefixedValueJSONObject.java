/*
 * JSONObject that stores each scalar as a string tagged with its type, such as "long:5",
 * "double:1.5", "boolean:true" or "string:abc". Null values, nested objects and arrays are
 * rejected with a logged error and leave the object unchanged. The one exception is a JSONArray
 * under "abx:items", which is stored as is. putRaw skips tagging.
 */
package com.igaworks.adbrix.internal.json;

import com.igaworks.adbrix.Adbrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrefixedValueJSONObject extends BaseJSONObject {

    public PrefixedValueJSONObject() {
        super();
    }

    public PrefixedValueJSONObject(JSONObject obj) throws JSONException {
        // Copies by reparsing text, so values already tagged in the source stay as they are and
        // are not tagged again.
        super(obj.toString());
    }

    public final void putRaw(String key, Object value) throws JSONException{
        // Goes to BaseJSONObject.put, so the value is stored untagged and a null becomes
        // JSONObject.NULL.
        super.put(key, value);
    }

    // values are stored as strings prefixed with their type name
    @Override
    public final JSONObject put(String key, int value) throws JSONException {
        // Ints are tagged as long. super.put reaches BaseJSONObject directly, so the tagged string
        // is not tagged a second time by the override below.
        return super.put(key, "long:" + value);
    }

    @Override
    public final JSONObject put(String key, long value) throws JSONException {
        return super.put(key, "long:" + value);
    }

    @Override
    public final JSONObject put(String key, double value) throws JSONException {
        return super.put(key, "double:" + value);
    }

    @Override
    public final JSONObject put(String key, boolean value) throws JSONException {
        return super.put(key, "boolean:" + value);
    }

    @Override
    public final JSONObject put(String key, Object value) throws JSONException {
        if(value == null) {
            Adbrix.getInstance().getLogger().e("PrefixedValueJSONObject", "Validation failed. null is not allowed. [\"" + key + "\"]", false);
            return this;
        }

        StringBuilder processedValue = new StringBuilder();

        if(value instanceof String) {
            processedValue.append("string");
        } else if(value instanceof Boolean) {
            processedValue.append("boolean");
        } else if(value instanceof Integer) {
            processedValue.append("long");
        } else if(value instanceof Long) {
            processedValue.append("long");
        } else if(value instanceof Double) {
            processedValue.append("double");
        } else if(value instanceof Float) {
            processedValue.append("double");
        } else if(value instanceof JSONArray) {
            if("abx:items".equals(key)) {
                return super.put(key, value);
            } else {
                Adbrix.getInstance().getLogger().e("PrefixedValueJSONObject", "Validation failed. array is not allowed. [\"" + value +  "\"]", false);
                return this;
            }
        } else if(value instanceof JSONObject) {
            Adbrix.getInstance().getLogger().e("PrefixedValueJSONObject", "Validation failed. object is not allowed. [\"" + value +  "]\"", false);
            return this;
        } else {
            processedValue.append("string");
        }
        processedValue.append(":").append(value);

        return super.put(key, processedValue.toString());
    }
}

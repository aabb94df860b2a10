package com.igaworks.adbrix.internal.event;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.constants.ABEvent;
import com.igaworks.adbrix.internal.controller.IntUtils;
import com.igaworks.adbrix.internal.hash.HashUtils;
import com.igaworks.adbrix.internal.json.BaseJSONArray;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.EventUtils;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event identified by a category and a name. Events recognised by EventUtils.isAbxEvent
 * get category "abx"; all others get "custom".
 */
public final class AdEvent extends ABEvent {
    public final String name;
    public final String category;
    public BaseJSONObject properties;
    public final Logger logger;

    public AdEvent(String eventName, JSONObject jsonObject, KeyValueStore keyValueStore) {
        logger = Adbrix.getInstance().getLogger();

        if (EventUtils.isAbxEvent(eventName)) {
            // replace drops every "abx:" in the string, not just a leading one. For example,
            // "abx:login" gives name "login" and category "abx".
            name = eventName.replace("abx:", "");
            category = "abx";
        } else {
            name = eventName;
            category = "custom";
        }

        // Every key checked counts toward the limit, including keys later rejected. The check runs
        // before each read, so with maxKeys 3 at most 3 keys are examined. With maxKeys 0, no key
        // is read.
        int i = 0;
        if (!StringUtils.isEmpty(jsonObject)) {
            BaseJSONObject baseJSONObject = new BaseJSONObject();
            String key = ConfigKeys.getKey(7);
            long maxKeys = ((PreferenceStore) keyValueStore).getLong(key);

            try {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    int i2 = i + 1;
                    if (i2 > maxKeys) {
                        logger.d("DefaultEvent", "Reached maximum MAX_PROPERTY_KEYS: " + maxKeys, false);
                        break;
                    }

                    String str2 = keys.next();
                    if (!StringUtils.isEmpty(str2) && EventUtils.isValidKey(str2)) {
                        Object obj = jsonObject.get(str2);
                        if (EventUtils.isValidValue(str2, obj)) {
                            baseJSONObject.put(str2, EventUtils.convertValue(str2, obj));
                        }
                    }
                    i = i2;
                }
            } catch (Exception e) {
                Adbrix.getInstance().getLogger().w("DefaultEvent", e, true);
            }
            // properties is left null when the input object is empty.
            properties = baseJSONObject;
        }
    }

    /**
     * Returns true only when the stored sampling type is 0, the event has a probability entry, and
     * the hash remainder is at least that probability.
     */
    public final boolean isSamplingBlocked(KeyValueStore keyValueStore) {
        if ("abx:login".equals(toString())) return false;

        // A start_session whose abx:open_type is "string:deeplink_open" skips the sampling filter
        // entirely.
        if (!"start_session".equals(name) ||
                StringUtils.isEmpty(properties) ||
                !properties.has("abx:open_type") ||
                !properties.optString("abx:open_type", "").equals("string:deeplink_open")) {

            PreferenceStore preferenceStore = (PreferenceStore) keyValueStore;
            BaseJSONObject sampleDataObject = null;
            String str = PreferenceStore.preferences.getString("SlNPTl9PQkpFQ1RfQ09ORklHX0VWRU5UX1NBTVBMSU5HX0RBVEE=", null);
            if (str != null) {
                try {
                    sampleDataObject = new BaseJSONObject(str);
                } catch (JSONException e) {
                    preferenceStore.logger.w("DefaultPreference", e, true);
                }
            }

            if (StringUtils.isEmpty(sampleDataObject)) return false;

            // Type 0 maps to mode 1, type 1 to mode 2, and anything else, including a missing
            // type, to mode 3. Only mode 1 can block.
            int optInt = sampleDataObject.optInt("type", -1);
            int i;
            if (optInt != 0) {
                if (optInt != 1) {
                    i = 3;
                } else {
                    i = 2;
                }
            } else {
                i = 1;
            }

            JSONObject optJSONObject = sampleDataObject.optJSONObject("eventProbabilities");
            if (StringUtils.isEmpty(optJSONObject)) return false;

            String eventString = toString();
            // Probabilities are keyed by the "category:name" form from toString(). An event
            // without an entry is never sampled out.
            int probability = optJSONObject.optInt(eventString, -1);
            if (probability == -1) return false;

            if (IntUtils.matches(i, 1)) {
                String string = preferenceStore.getString("U1RSSU5HX0FESUQ=");
                if (StringUtils.isEmpty(string)) return false;

                // Each stored string always gives the same remainder, so the decision for that
                // event never changes. For example, a remainder of 42 keeps the event at
                // probability 50 and blocks it at probability 40.
                int remainder = HashUtils.hash(string) % 100;
                if (probability <= remainder) {
                    Logger logger = this.logger;
                    logger.w("DefaultEvent", String.format(Locale.US, "%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)", new Object[]{eventString, Integer.valueOf(remainder), Integer.valueOf(probability)}), true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entries in the block list are "category:name" strings. An event is blocked only when both
     * parts match.
     */
    public final boolean isBlockedByConfig(KeyValueStore keyValueStore) {
        String string = ((PreferenceStore) keyValueStore).getString("SlNPTl9BUlJBWV9DT05GSUdfQkxPQ0tFRF9FVlRMSVNU");
        if (StringUtils.isEmpty(string)) return false;

        try {
            JSONArray jSONArray = new BaseJSONArray(string);
            if (StringUtils.isEmpty(jSONArray)) return false;

            for (int i = 0; i < jSONArray.length(); i++) {
                // Each entry goes through the parsing constructor, so it must contain a colon.
                AdEvent adEvent = new AdEvent(jSONArray.getString(i));
                if (name.equals(adEvent.name) && category.equals(adEvent.category)) {
                    logger.w("DefaultEvent", adEvent.toString() + " is blocked. ", false);
                    return true;
                }
            }
        } catch (JSONException e) {
            logger.w("DefaultEvent", e, true);
        }
        return false;
    }

    @Override
    public final String toString() {
        return category + ":" + name;
    }

    /**
     * Parses "category:name". Only the first two colon-separated parts are used, and properties
     * stays null.
     */
    public AdEvent(String res) {
        String[] split = res.split(":");
        name = split[1];
        category = split[0];
        properties = null;
        logger = Adbrix.getInstance().getLogger();
    }
}

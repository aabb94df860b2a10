/*
 * Models one analytics event as a category and a name, and decides whether that event should be
 * dropped. The properties constructor filters the given JSON and caps how many keys it reads,
 * taking the cap from the store. The string constructor parses a "category:name" text.
 * isSamplingBlocked reads a stored sampling config and compares a hash of the stored device id
 * against a per-event percentage. isBlockedByConfig compares this event against a stored list of
 * "category:name" strings, and toString rebuilds that form, which also serves as the lookup key in
 * the sampling config.
 */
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

public final class AdEvent extends ABEvent {
    public final String name;
    public final String category;
    /**
     * Left null when the given JSON is empty, and the string constructor also sets it to null, so
     * isSamplingBlocked checks it for emptiness before reading it.
     */
    public BaseJSONObject properties;
    public final Logger logger;

    public AdEvent(String eventName, JSONObject jsonObject, KeyValueStore keyValueStore) {
        logger = Adbrix.getInstance().getLogger();

        // replace removes every "abx:" occurrence. So "abx:purchase" gives name "purchase" in
        // category "abx", while "level_up" stays whole in category "custom". toString then yields
        // "abx:purchase" or "custom:level_up".
        if (EventUtils.isAbxEvent(eventName)) {
            name = eventName.replace("abx:", "");
            category = "abx";
        } else {
            name = eventName;
            category = "custom";
        }

        // Every key checked counts toward the limit, including keys later rejected. The check runs
        // before each read, so with maxKeys 3 at most 3 keys are examined. With maxKeys 0, no key
        // is read.
        int checkedKeys = 0;
        if (!StringUtils.isEmpty(jsonObject)) {
            BaseJSONObject baseJSONObject = new BaseJSONObject();
            long maxKeys = ((PreferenceStore) keyValueStore).getLong(ConfigKeys.getKey(7));

            try {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    int next = checkedKeys + 1;
                    if (next > maxKeys) {
                        logger.d("DefaultEvent", "Reached maximum MAX_PROPERTY_KEYS: " + maxKeys, false);
                        break;
                    }

                    String key = keys.next();
                    // A key that fails validation, or a value that fails isValidValue, is skipped
                    // without a log. Accepted values are stored through convertValue rather than
                    // as given.
                    if (!StringUtils.isEmpty(key) && EventUtils.isValidKey(key)) {
                        Object value = jsonObject.get(key);
                        if (EventUtils.isValidValue(key, value)) {
                            baseJSONObject.put(key, EventUtils.convertValue(key, value));
                        }
                    }
                    checkedKeys = next;
                }
            } catch (Exception e) {
                Adbrix.getInstance().getLogger().w("DefaultEvent", e, true);
            }
            properties = baseJSONObject;
        }
    }

    public final boolean isSamplingBlocked(KeyValueStore keyValueStore) {
        // Only the event whose key is "abx:login" is exempted outright.
        if ("abx:login".equals(toString())) return false;

        // A start_session whose abx:open_type is "string:deeplink_open" skips the whole sampling
        // branch and is kept. Every other event goes on to the config lookup. The test uses name
        // only, so a custom start_session qualifies too.
        if (!"start_session".equals(name) ||
                StringUtils.isEmpty(properties) ||
                !properties.has("abx:open_type") ||
                !properties.optString("abx:open_type", "").equals("string:deeplink_open")) {

            PreferenceStore preferenceStore = (PreferenceStore) keyValueStore;
            BaseJSONObject sampleDataObject = null;
            // The sampling config is read straight from the shared preferences as a JSON string. A
            // missing value or unparsable JSON leaves sampleDataObject null, and the event is
            // kept.
            String sampleData = PreferenceStore.preferences.getString("SlNPTl9PQkpFQ1RfQ09ORklHX0VWRU5UX1NBTVBMSU5HX0RBVEE=", null);
            if (sampleData != null) {
                try {
                    sampleDataObject = new BaseJSONObject(sampleData);
                } catch (JSONException e) {
                    preferenceStore.logger.w("DefaultPreference", e, true);
                }
            }

            if (StringUtils.isEmpty(sampleDataObject)) return false;

            // type 0 maps to mode 1 and type 1 to mode 2. Anything else, including a missing type
            // read as -1, maps to mode 3. The hash filter below runs only when
            // IntUtils.matches(mode, 1) holds.
            int type = sampleDataObject.optInt("type", -1);
            int mode;
            if (type != 0) {
                if (type != 1) {
                    mode = 3;
                } else {
                    mode = 2;
                }
            } else {
                mode = 1;
            }

            JSONObject eventProbabilities = sampleDataObject.optJSONObject("eventProbabilities");
            if (StringUtils.isEmpty(eventProbabilities)) return false;

            String eventString = toString();
            // An event with no entry in eventProbabilities is never sampled out.
            int probability = eventProbabilities.optInt(eventString, -1);
            if (probability == -1) return false;

            if (IntUtils.matches(mode, 1)) {
                String deviceId = preferenceStore.getString("U1RSSU5HX0FESUQ=");
                if (StringUtils.isEmpty(deviceId)) return false;

                // With probability 30, remainder 45 blocks the event (30 <= 45) and remainder 10
                // keeps it. A stored device id that is empty keeps the event before any hashing.
                int remainder = HashUtils.hash(deviceId) % 100;
                if (probability <= remainder) {
                    logger.w("DefaultEvent", String.format(Locale.US, "%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)", eventString, remainder, probability), true);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isBlockedByConfig(KeyValueStore keyValueStore) {
        // The blocked list is a JSON array string in the store. An empty string or an empty array
        // means nothing is blocked.
        String blockedList = ((PreferenceStore) keyValueStore).getString("SlNPTl9BUlJBWV9DT05GSUdfQkxPQ0tFRF9FVlRMSVNU");
        if (StringUtils.isEmpty(blockedList)) return false;

        try {
            JSONArray blockedEvents = new BaseJSONArray(blockedList);
            if (StringUtils.isEmpty(blockedEvents)) return false;

            for (int i = 0; i < blockedEvents.length(); i++) {
                // Each entry is parsed with the string constructor, so "abx:purchase" matches an
                // event built from "abx:purchase", and "custom:level_up" matches one built from
                // "level_up". The first match logs and returns true, while a JSON error logs and
                // returns false.
                AdEvent blockedEvent = new AdEvent(blockedEvents.getString(i));
                if (name.equals(blockedEvent.name) && category.equals(blockedEvent.category)) {
                    logger.w("DefaultEvent", blockedEvent + " is blocked. ", false);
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
     * The text before the first colon becomes the category and the part after it the name. For
     * "a:b:c", anything after the second colon is dropped.
     */
    public AdEvent(String text) {
        String[] split = text.split(":");
        name = split[1];
        category = split[0];
        properties = null;
        logger = Adbrix.getInstance().getLogger();
    }
}

/*
 * Gives each event two order numbers that keep rising across providers and app runs. The
 * constructor reads both counters from the shared preferences, adds one to each, writes them back
 * through the given store and puts them into the shared root JSON object. Subclasses then add
 * their own keys to root and return it.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;

import org.json.JSONException;

public abstract class BaseEventParamProvider {

    private static final String TAG = "BaseEventParamProvider";

    /**
     * Holds the parameters being built. Subclasses put their keys into this same object and return
     * it, so callers get this instance rather than a copy.
     */
    PrefixedValueJSONObject root = new PrefixedValueJSONObject();

    final KeyValueStore preference;

    long eventOrderNo;
    long sessionOrderNo;

    Logger logger;

    public BaseEventParamProvider(KeyValueStore preference) {
        this.preference = preference;
        logger = Adbrix.getInstance().getLogger();
        // Runs on every construction, so building any provider moves both stored counters forward
        // by one.
        updateOrderNumbers();
    }

    public final void updateOrderNumbers() {
        // Locks on the store passed in, so two providers sharing that store cannot both read the
        // same counter value and write back the same incremented number.
        synchronized (preference) {
            // A missing key reads as 0, so the first provider on a fresh store gets 1 for both
            // order numbers.
            eventOrderNo = PreferenceStore.preferences.getLong("TE9OR19FVkVOVF9PUkRFUl9OTw==", 0L);
            sessionOrderNo = PreferenceStore.preferences.getLong("TE9OR19TRVNTSU9OX09SREVSX05P", 0L);

            eventOrderNo += 1;
            sessionOrderNo += 1;

            ((PreferenceStore) preference).putLong("TE9OR19FVkVOVF9PUkRFUl9OTw==", eventOrderNo);
            ((PreferenceStore) preference).putLong("TE9OR19TRVNTSU9OX09SREVSX05P", sessionOrderNo);

            PreferenceStore.preferences.edit().commit();

            try {
                root.put("abx:event_order_no", eventOrderNo);
                root.put("abx:session_order_no", sessionOrderNo);
            } catch (JSONException e) {
                // A JSONException here is only logged; by this point both counters have already
                // been stored, so the numbers are used up even if root misses them.
                logger.w(TAG, e, true);
            }
        }
    }
}

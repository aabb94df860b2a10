/*
 * Creates and persists stable device identifiers in the KeyValueStore, which must be a
 * PreferenceStore because of the casts. Each getter reads its own stored key first and computes
 * and writes a value only when that key is empty, so repeated calls return the same string. Both
 * getDeviceIdentifier and getIgaIdentifier can fall back to getRandomUuid, which itself generates
 * a UUID only once and stores it.
 */
package com.igaworks.adbrix.internal.device;

import com.igaworks.adbrix.internal.crypto.HashUtils;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.UUID;

public final class DeviceIdProvider implements IdentityProvider {

    public final KeyValueStore store;

    public DeviceIdProvider(KeyValueStore store) {
        this.store = store;
    }

    public final String getDeviceIdentifier() {
        String deviceId = ((PreferenceStore) store).getString("U1RSSU5HX0FESUQ=");
        // An empty primary key falls back to a second stored value. Whichever value is found or
        // generated is then written under the primary key.
        if(StringUtils.isEmpty(deviceId)) {
            deviceId = ((PreferenceStore) store).getString("U1RSSU5HX0dBSUQ=");
            if(StringUtils.isEmpty(deviceId)) {
                // This produces, for example, "uuid:" followed by the persisted random UUID. It is
                // the same UUID that the IGA identifier's last fallback uses.
                deviceId = "uuid:" + getRandomUuid();
            }
            ((PreferenceStore) store).putString("U1RSSU5HX0FESUQ=", deviceId);
        }

        return deviceId;
    }

    public final String getIgaIdentifier() {
        String igaId = ((PreferenceStore) store).getString("U1RSSU5HX0lHQVdfSUQ=");
        if(StringUtils.isEmpty(igaId)) {
            String primaryId = ((PreferenceStore) store).getString("U1RSSU5HX0dBSUQ=");
            String secondaryId = ((PreferenceStore) store).getString("U1RSSU5HX0RGTl9JRA==");
            // This is called even when a stored value wins below, so a random UUID gets persisted
            // as a side effect.
            String randomUuid = getRandomUuid();

            if(!StringUtils.isEmpty(primaryId)) {
                // The stored value is hashed with a fixed suffix appended, and the result is
                // prefixed with "iga:".
                String hashHex = HashUtils.hash(primaryId + "!gaWrk");
                igaId = "iga:" + hashHex;
            } else if(!StringUtils.isEmpty(secondaryId)) {
                // The secondary value is used unhashed, with only the prefix added.
                igaId = "iga:" + secondaryId;
            } else {
                String hashHex = HashUtils.hash(randomUuid + "!gaWrk");
                igaId = "iga:" + hashHex;
            }

            ((PreferenceStore) store).putString("U1RSSU5HX0lHQVdfSUQ=", igaId);
        }

        return igaId;
    }

    public final String getRandomUuid() {
        String randomUuid = ((PreferenceStore) store).getString("U1RSSU5HX1VVSUQ=");
        if(StringUtils.isEmpty(randomUuid)) {
            randomUuid = UUID.randomUUID().toString();
            ((PreferenceStore) store).putString("U1RSSU5HX1VVSUQ=", randomUuid);
        }

        return randomUuid;
    }
}

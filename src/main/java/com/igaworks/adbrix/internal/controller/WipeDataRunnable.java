/*
 * Erases locally held SDK data. All stored events are deleted, the in-memory user properties are
 * emptied and written back to storage, a new random stored id is created, and the stored
 * preference values are cleared.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

import java.util.UUID;

public final class WipeDataRunnable implements Runnable {

    public final DefaultController controller;

    public WipeDataRunnable(DefaultController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.eventManager.eventsDao.deleteAllEvents();

        UserPropertyProvider provider = controller.userPropertyProvider;

        PrefixedValueJSONObject values = provider.userProperties;
        // Removes the first key returned by keys() on each pass until length is zero, so the
        // object is emptied in place rather than replaced.
        while (values.length() > 0)
            values.remove(values.keys().next());

        // Computed after the properties are emptied, so the hash reflects the cleared state.
        provider.propertiesHash = provider.userProperties.toString().hashCode();
        provider.storedId = UUID.randomUUID().toString();

        PrefixedValueJSONObject properties = provider.userProperties;
        if (properties != null) {
            ((PreferenceStore) provider.store).putJsonObject("SlNPTl9PQkpFQ1RfVVNFUl9QUk9QRVJUWQ==", properties);
        }

        ((PreferenceStore) controller.preference).clearStoredValues();
    }
}

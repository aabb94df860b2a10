/*
 * Serves events that need only the two order numbers: the base constructor fills root, and
 * getEventParams returns it unchanged.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;

public final class PlainEventParamProvider extends BaseEventParamProvider {
    public PlainEventParamProvider(KeyValueStore preference) {
        super(preference);
    }

    public final PrefixedValueJSONObject getEventParams() {
        return root;
    }
}

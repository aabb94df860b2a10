/*
 * Holds a KeyValueStore reference in a final field and has no behaviour of its own.
 */
package com.igaworks.adbrix.internal.device;

import com.igaworks.adbrix.internal.storage.KeyValueStore;

public final class StoreHolder {

    public final KeyValueStore store;

    public StoreHolder(KeyValueStore store) {
        this.store = store;
    }
}

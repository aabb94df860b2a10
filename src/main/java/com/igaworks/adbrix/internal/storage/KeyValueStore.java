/*
 * Declares no members; PreferenceStore is its implementing type here.
 */
package com.igaworks.adbrix.internal.storage;

public interface KeyValueStore {
}

/*
 * Base class that reports whether the SDK should hold off work, based on three boolean flags read
 * from PreferenceStore.preferences: disabled, paused and all stopped. A flag that is absent counts
 * as false, and each check logs at info level when its flag is set.
 */
package com.igaworks.adbrix.internal.state;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;

public abstract class Stoppable {
    private static final String TAG = "AdbrixStoppable";
    /**
     * Only checked for null in isStopped. The flags themselves are read from
     * PreferenceStore.preferences, not from this field.
     */
    private final KeyValueStore preference;

    private Logger logger;

    public Stoppable(KeyValueStore preference) {
        this.preference = preference;
        // Taken from the Adbrix singleton at construction.
        this.logger = Adbrix.getInstance().getLogger();
    }

    public final boolean isAllStopped() {
        if (PreferenceStore.preferences.getBoolean("Qk9PTEVBTl9DT05GSUdfQURCUklYX0FMTF9TVE9Q", false)) {
            logger.i(TAG, "sdk is all stopped", false);
            return true;
        }

        return false;
    }

    public final boolean isDisabled() {
        if (PreferenceStore.preferences.getBoolean("Qk9PTEVBTl9TREtfRElTQUJMRQ==", false)) {
            logger.i(TAG, "sdk is disabled", false);
            return true;
        }

        return false;
    }

    // disabled, paused 또는 all stopped 상태이면 true
    public final boolean isStopped() {
        // With no preference, the method logs an error and reports false, meaning not stopped.
        if (this.preference == null) {
            logger.e(TAG, "preference is null", false);
            return false;
        }

    	// Checks run in order: disabled, then paused, then all stopped. The first flag that is set
    	// returns true, so the later checks and their log lines are skipped.
    	if (isDisabled()) {
    		return true;
    	} else if (PreferenceStore.preferences.getBoolean("Qk9PTEVBTl9DT05GSUdfQURCUklYX1BBVVNF", false)) {
            logger.i(TAG,"sdk is paused", false);
            return true;
        }

        if (isAllStopped())
            return true;
        
    	return false;
    }
}

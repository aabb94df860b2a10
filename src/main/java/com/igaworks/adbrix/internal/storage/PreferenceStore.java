/*
 * Persists settings in one private SharedPreferences file, held in a static field that every
 * instance shares. The constructor must run first, because the getters and setters read that field
 * and throw NullPointerException while it is null. Writes go through editors under a shared lock
 * and use apply, while clearStoredValues removes a fixed set of keys and uses commit.
 */
package com.igaworks.adbrix.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.init.ContextInitializer;
import com.igaworks.adbrix.internal.support.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PreferenceStore implements KeyValueStore {

	/**
	 * Set once by getPreferences. Every later instance reuses it, whatever Context it was given.
	 */
	public static SharedPreferences preferences;

	public final Logger logger;

	public static final Object lock = new Object();

    public PreferenceStore(final Context context) {
        // The ContextInitializer instance is not kept; only its construction with this context
        // happens here.
        new ContextInitializer(context);

        logger = Adbrix.getInstance().getLogger();

        preferences = getPreferences(context);

    }

    /**
     * Lazily opens the preferences file and locks on the class, so concurrent first calls create
     * only one reference. Once the field is set, the context argument is ignored.
     */
    public static synchronized SharedPreferences getPreferences(final Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("shared_prefs:com.igaworks.adbrix", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	/**
	 * Returns the stored string, or null when the key is missing.
	 */
	public final String getString(final String keyName) {
		final String value = preferences.getString(keyName, null);
		if(value != null) {
			return value;
		}

		return null;
	}

	/**
	 * Returns 100 when the key has never been stored.
	 */
	public final long getLong(final String keyName) {
		return preferences.getLong(keyName, 100L);
	}

	public final void putString(final String keyName, final String value) {
		// apply updates memory now and writes to disk asynchronously. The lock keeps editor
		// sessions from this class one at a time.
		synchronized (lock) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(keyName, value);
			editor.apply();
		}
	}

	public final void putInt(final String keyName, final int value) {
		synchronized (lock) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(keyName, value);
			editor.apply();
		}
	}

	public final void putLong(final String keyName, final long value) {
		synchronized (lock) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(keyName, value);
			editor.apply();
		}
	}

	public final void putBoolean(final String keyName, final boolean value) {
		synchronized (lock) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(keyName, value);
			editor.apply();
		}
	}

	public final void putJsonObject(final String keyName, final JSONObject value) {
		// A null object leaves any existing value untouched instead of removing it.
		if (value == null) {
			return;
		}
		synchronized (lock) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(keyName, value.toString());
			editor.apply();
		}
	}

	public final void putJsonArray(final JSONArray value) {
		if (value == null) {
			return;
		}
		synchronized (lock) {
			final SharedPreferences.Editor editor = preferences.edit();
			// Always uses the literal that ConfigKeys returns for code 9, so this method can only
			// store that one array.
			editor.putString("SlNPTl9BUlJBWV9DT05GSUdfQkxPQ0tFRF9FVlRMSVNU", value.toString());
			editor.apply();
		}
	}

	/**
	 * Removes the keys for codes 12 to 18, 20, 21 and 40 to 48 in one edit. commit writes
	 * synchronously, so the removal is on disk when this returns.
	 */
	public final void clearStoredValues() {
		final SharedPreferences.Editor editor = preferences.edit();

        editor.remove("U1RSSU5HX0FESUQ=");
        editor.remove("U1RSSU5HX0dBSUQ=");
        editor.remove("U1RSSU5HX1VVSUQ=");
        editor.remove("Qk9PTEVBTl9BRElEX09QVF9PVVQ=");
        editor.remove("U1RSSU5HX1BBQ0tBR0VfTkFNRQ");
        editor.remove("U1RSSU5HX0lOU1RBTExFUg==");
        editor.remove("U1RSSU5HX0FQUF9WRVJTSU9O");
        editor.remove("U1RSSU5HX0RGTl9JRA==");
        editor.remove("U1RSSU5HX0lHQVdfSUQ=");

        editor.remove("U1RSSU5HX0lOU1RBTExfUkVGRVJSRVI=");
		editor.remove("TE9OR19SRUZFUlJFUl9DTElDS19USU1FU1RBTVBfU0VDT05EUw==");
        editor.remove("TE9OR19JTlNUQUxMX0JFR0lOX1RJTUVTVEFNUF9TRUNPTkRT");
		
		editor.remove("Qk9PTEVBTl9HT09HTEVfUExBWV9JTlNUQU5UX1BBUkFN");
        editor.remove("TE9OR19SRUZFUlJFUl9DTElDS19USU1FU1RBTVBfU0VSVkVSX1NFQ09ORFM=");
        editor.remove("TE9OR19JTlNUQUxMX0JFR0lOX1RJTUVTVEFNUF9TRVJWRVJfU0VDT05EUw==");

        editor.remove("SU5UX0FQUF9JTlNUQUxMX0NPTVBMRVRFRA==");
        editor.remove("U1RSSU5HX0NMSUNLX0FES0VZ");

        editor.remove("SU5UX0FQUF9GSVJTVF9PUEVO");
        editor.commit();
	}
}

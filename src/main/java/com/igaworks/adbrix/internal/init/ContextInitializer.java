/*
 * Does all its work in the constructor, so creating the object is the whole operation. The values
 * are looked up through PackageManager and written to the SDK's preferences in a single editor
 * batch.
 */
package com.igaworks.adbrix.internal.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

/**
 * Stores the app's package name, installer and version name, which every request's "common"
 * carries.
 */
public final class ContextInitializer {
    public ContextInitializer(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        String installer = null;
        String versionName = null;
        try {
            // getInstallSourceInfo needs API level 30 or higher. Both lookups share one try block,
            // so a failed package lookup leaves versionName null as well.
            installer = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Adbrix.getInstance().getLogger().w("ContextInitializer", e, true);
        }
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(context).edit();
        // Passing null to putString removes the key, so a missing installer or version clears any
        // value stored earlier.
        editor.putString(ConfigKeys.getKey(16), packageName);
        editor.putString(ConfigKeys.getKey(17), installer);
        editor.putString(ConfigKeys.getKey(18), versionName);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers in this process see the values right away.
        editor.apply();
    }
}

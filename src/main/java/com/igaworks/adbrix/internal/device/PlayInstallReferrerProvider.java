/*
 * Fetches the Play install referrer and persists it in the PreferenceStore. refreshReferrer skips
 * the fetch when a referrer is already stored; otherwise it queues an InstallReferrerConnectTask
 * on the dispatcher, which must be a DelayedExecutor. On success InstallReferrerListener calls
 * storeReferrerDetails, which writes the referrer fields, the abx_tid parameter, the app's
 * first-install time and the current time, and finishes with a commit. The callback passed to
 * refreshReferrer is signalled either immediately or by the listener.
 */
package com.igaworks.adbrix.internal.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.callback.FinishedListener;
import com.igaworks.adbrix.internal.dispatch.DelayedExecutor;
import com.igaworks.adbrix.internal.dispatch.DelayedTask;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class PlayInstallReferrerProvider implements InstallReferrerProvider {

    public final Context context;
    public final KeyValueStore store;
    public final Logger logger;
    public final Dispatcher dispatcher;

    public PlayInstallReferrerProvider(Context context, KeyValueStore store, Dispatcher dispatcher) {
        this.context = context;
        this.store = store;
        this.dispatcher = dispatcher;
        this.logger = Adbrix.getInstance().getLogger();
    }

    public final void refreshReferrer(FinishedListener callback) {
        // Any non-empty stored referrer ends the call at once, with the callback run on the
        // calling thread. An empty stored referrer counts as missing, so the fetch repeats.
        if(!StringUtils.isEmpty(((PreferenceStore) store).getString("U1RSSU5HX0lOU1RBTExfUkVGRVJSRVI="))){
            callback.onFinished();
            return;
        }
        // The client is only built here; its connection is opened later, inside the queued task.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

        logger.i("DefaultPlayInstallReferrerProvider", "Refresh play install referrer information.", false);
        DelayedTask task = new DelayedTask(new InstallReferrerConnectTask(this, referrerClient, callback));
        DelayedExecutor defaultDispatcher = (DelayedExecutor) dispatcher;
        synchronized (defaultDispatcher) {
            defaultDispatcher.schedule(task, 0L);
        }
    }

    /**
     * Called by InstallReferrerListener after an OK response. Every value is written even when the
     * referrer string is empty.
     */
    public static void storeReferrerDetails(PlayInstallReferrerProvider provider, ReferrerDetails referrerDetails) {
        String installReferrer = referrerDetails.getInstallReferrer();
        provider.logger.v("DefaultPlayInstallReferrerProvider", "referrerUrl: " + installReferrer, false);
        ((PreferenceStore) provider.store).putString("U1RSSU5HX0lOU1RBTExfUkVGRVJSRVI=", installReferrer);
        ((PreferenceStore) provider.store).putLong("TE9OR19SRUZFUlJFUl9DTElDS19USU1FU1RBTVBfU0VDT05EUw==", referrerDetails.getReferrerClickTimestampSeconds());
        ((PreferenceStore) provider.store).putLong("TE9OR19JTlNUQUxMX0JFR0lOX1RJTUVTVEFNUF9TRUNPTkRT", referrerDetails.getInstallBeginTimestampSeconds());
        ((PreferenceStore) provider.store).putBoolean("Qk9PTEVBTl9HT09HTEVfUExBWV9JTlNUQU5UX1BBUkFN", referrerDetails.getGooglePlayInstantParam());
        ((PreferenceStore) provider.store).putLong("TE9OR19SRUZFUlJFUl9DTElDS19USU1FU1RBTVBfU0VSVkVSX1NFQ09ORFM=", referrerDetails.getReferrerClickTimestampServerSeconds());
        ((PreferenceStore) provider.store).putLong("TE9OR19JTlNUQUxMX0JFR0lOX1RJTUVTVEFNUF9TRVJWRVJfU0VDT05EUw==", referrerDetails.getInstallBeginTimestampServerSeconds());

        // abx_tid is written only for a non-empty referrer; otherwise any earlier stored value is
        // left untouched.
        if(!StringUtils.isEmpty(installReferrer)) {
            // The referrer is a query string; a base URL is prepended so it can be parsed.
            String abx_tid = Uri.parse("http://tracking.example?" + installReferrer).getQueryParameter("abx_tid");
            // The second attempt handles a percent-encoded referrer. For example, "abx_tid%3Dabc"
            // has no abx_tid parameter as given, but decoding yields "abx_tid=abc", which gives
            // "abc".
            if(StringUtils.isEmpty(abx_tid)) {
                try {
                    abx_tid = Uri.parse("http://tracking.example?" + URLDecoder.decode(installReferrer, "UTF-8")).getQueryParameter("abx_tid");
                    if(StringUtils.isEmpty(abx_tid)) {
                        // An empty parameter is normalised to null before it is stored.
                        abx_tid = null;
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // URLDecoder throws IllegalArgumentException on malformed escapes such as
                    // "%zz"; the parameter is then stored as null.
                    provider.logger.w("DefaultPlayInstallReferrerProvider", e, true);
                    abx_tid = null;
                }
            }
            ((PreferenceStore) provider.store).putString("U1RSSU5HX0NMSUNLX0FES0VZ", abx_tid);
        }

        try {
            // Milliseconds are divided down to whole seconds, for example 1700000000123 becomes
            // 1700000000, then narrowed to int, which holds values up to 2147483647.
            int firstInstallTimeSeconds = (int) (provider.context.getPackageManager().getPackageInfo(provider.context.getPackageName(), 0).firstInstallTime / 1000);
            ((PreferenceStore) provider.store).putInt("SU5UX0FQUF9JTlNUQUxMX0NPTVBMRVRFRA==", firstInstallTimeSeconds);
        } catch (PackageManager.NameNotFoundException e) {
            // If package info is unavailable, the install time is skipped and the remaining writes
            // still run.
            provider.logger.w("DefaultPlayInstallReferrerProvider", e, true);
        }

        // This records the time the referrer details were stored, in whole seconds.
        int firstReferrerFetchSeconds = (int) (System.currentTimeMillis() / 1000);
        ((PreferenceStore) provider.store).putInt("SU5UX0FQUF9GSVJTVF9PUEVO", firstReferrerFetchSeconds);
        // A blocking commit on the shared preferences is issued last, after all the puts above.
        PreferenceStore.preferences.edit().commit();
    }
}

/*
 * Looks up the Google advertising ID as a Runnable that
 * GoogleAdvertisingIdProvider.scheduleIdentityFetch queues on its dispatcher, since the blocking
 * Play services lookup must not run on the main thread. The result is handed to the controller in
 * the InitHolder, and then the install-referrer refresh starts with an InitStepListener for that
 * holder. Both branches continue to the referrer step, so a failed lookup does not stop
 * initialisation.
 */
package com.igaworks.adbrix.internal.device;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.igaworks.adbrix.internal.controller.InitHolder;
import com.igaworks.adbrix.internal.controller.InitStepListener;

import java.io.IOException;

public final class AdvertisingIdTask implements Runnable {

    public final GoogleAdvertisingIdProvider provider;
    public final InitHolder target;

    public AdvertisingIdTask(GoogleAdvertisingIdProvider provider, InitHolder target) {
        this.provider = provider;
        this.target = target;
    }

    @Override
    public final void run() {
        // This stays null when any of the three caught exceptions is thrown, and that sends
        // control to the else branch.
        AdvertisingIdClient.Info advertisingIdInfo = null;
        try {
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(provider.context);
        } catch (IOException e) {
            provider.logger.w("DefaultGoogleAdvertisingIdProvider", e, false);
        } catch (GooglePlayServicesNotAvailableException e) {
            provider.logger.w("DefaultGoogleAdvertisingIdProvider", e, false);
        } catch (GooglePlayServicesRepairableException e) {
            provider.logger.w("DefaultGoogleAdvertisingIdProvider", e, false);
        }

        if (advertisingIdInfo != null) {
            InitHolder holder = this.target;
            // The ID is recorded before the referrer refresh starts, so the next step already sees
            // it. The cast on the next line requires the controller's installReferrerProvider to
            // be a PlayInstallReferrerProvider.
            holder.controller.setAdvertisingId(advertisingIdInfo.getId(), advertisingIdInfo.isLimitAdTrackingEnabled());
            ((PlayInstallReferrerProvider) holder.controller.installReferrerProvider).refreshReferrer(new InitStepListener(holder));
        } else {
            InitHolder holder = this.target;
            // After a failed lookup, a null ID and a false limit flag are recorded so that later
            // steps still get a value.
            holder.controller.setAdvertisingId(null, Boolean.FALSE);
            ((PlayInstallReferrerProvider) holder.controller.installReferrerProvider).refreshReferrer(new InitStepListener(holder));
        }
    }
}

/*
 * Handles the install-referrer connection outcome for one InstallReferrerConnectTask. On OK it
 * reads the referrer details, persists them through
 * PlayInstallReferrerProvider.storeReferrerDetails and then signals the task's FinishedListener.
 * Every other response code and a disconnect only log and signal.
 */
package com.igaworks.adbrix.internal.device;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Receives the Play install-referrer connection result and always finishes through the task's
 * callback, also when reading the details throws.
 */
public final class InstallReferrerListener implements InstallReferrerStateListener {

    public final InstallReferrerConnectTask connectTask;

    public InstallReferrerListener(InstallReferrerConnectTask connectTask) {
        this.connectTask = connectTask;
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        connectTask.provider.logger.d("DefaultPlayInstallReferrerProvider", "onInstallReferrerSetupFinished. responseCode: " + responseCode, false);
        // Only the OK code reads details. Any other code, such as a feature-not-supported
        // response, takes the default branch.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                connectTask.provider.logger.i("DefaultPlayInstallReferrerProvider", "play install referrer information updated successfully.", false);
                try {
                    ReferrerDetails referrerDetails = connectTask.client.getInstallReferrer();
                    // The details are stored before onFinished, so the next initialisation step
                    // sees the persisted referrer values.
                    PlayInstallReferrerProvider.storeReferrerDetails(connectTask.provider, referrerDetails);
                    connectTask.callback.onFinished();
                } catch (RemoteException e) {
                    // A RemoteException from getInstallReferrer skips storing, but the callback is
                    // still signalled.
                    connectTask.provider.logger.w("DefaultPlayInstallReferrerProvider", e, false);
                    connectTask.callback.onFinished();
                }
                break;
            default:
                connectTask.provider.logger.i("DefaultPlayInstallReferrerProvider", "play install referrer information update failed.", false);
                connectTask.callback.onFinished();
                break;
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        connectTask.provider.logger.i("DefaultPlayInstallReferrerProvider", "play install referrer service disconnect.", false);
        connectTask.callback.onFinished();
    }
}

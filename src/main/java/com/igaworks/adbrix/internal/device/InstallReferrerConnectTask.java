/*
 * Runnable queued by PlayInstallReferrerProvider.refreshReferrer that opens the Play
 * install-referrer connection. The result arrives later in InstallReferrerListener, which reads
 * this task's provider, client and callback fields.
 */
package com.igaworks.adbrix.internal.device;

import com.android.installreferrer.api.InstallReferrerClient;
import com.igaworks.adbrix.internal.callback.FinishedListener;

public final class InstallReferrerConnectTask implements Runnable {

    public final PlayInstallReferrerProvider provider;
    public final InstallReferrerClient client;
    public final FinishedListener callback;

    public InstallReferrerConnectTask(PlayInstallReferrerProvider provider, InstallReferrerClient client, FinishedListener callback) {
        this.provider = provider;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // startConnection reports its outcome through the listener callbacks, not through a return
        // value.
        client.startConnection(new InstallReferrerListener(this));
    }
}

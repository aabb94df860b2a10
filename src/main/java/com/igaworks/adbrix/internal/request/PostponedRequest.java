/*
 * Holds what a batch upload of saved events needs: the event handler, the key-value store, the
 * device profile, the identity provider, and the SDK logger. It builds no body of its own, unlike
 * EventRequest and CommonRequest, and it posts to the same events path as single events.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.event.EventHandler;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.support.logger.Logger;

/**
 * Uploads the stored events as one batch; EventHandler fills its body.
 */
public final class PostponedRequest extends Request {
    public final EventHandler eventHandler;
    public final KeyValueStore keyValueStore;
    public final DeviceProfile deviceProfile;
    public final IdentityProvider deviceIdProvider;
    /**
     * Taken once from the SDK instance when this object is created, not looked up on each use.
     */
    public final Logger logger = Adbrix.getInstance().getLogger();

    public PostponedRequest(EventHandler eventHandler, KeyValueStore keyValueStore,
                            DeviceProfile deviceProfile, IdentityProvider deviceIdProvider) {
        this.eventHandler = eventHandler;
        this.keyValueStore = keyValueStore;
        this.deviceProfile = deviceProfile;
        this.deviceIdProvider = deviceIdProvider;
    }

    @Override
    public String getPath() {
        return "events";
    }
}

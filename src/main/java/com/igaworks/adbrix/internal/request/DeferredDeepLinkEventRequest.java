/*
 * An EventRequest that keeps its parent's body building, with common properties and the
 * EventPropertyProvider payload rebuilt on each setEventDate, and changes only the path.
 * DeferredDeepLinkJob enqueues it and reads a deeplink field from the reply.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.storage.KeyValueStore;

/**
 * The first open's event, sent to the deferred deep link endpoint.
 */
public final class DeferredDeepLinkEventRequest extends EventRequest {
    public DeferredDeepLinkEventRequest(AdEvent event, KeyValueStore store, DeviceProfile deviceProfile,
            UserPropertyProvider userPropertyProvider, IdentityProvider deviceIdProvider) {
        super(event, store, deviceProfile, userPropertyProvider, deviceIdProvider);
    }

    @Override
    public String getPath() {
        return "deferred_deeplink";
    }
}

/*
 * Posts to the same events path as its parent and changes only which provider builds the evts
 * payload. EventRequest.setEventDate calls createProvider on each rebuild, so this override swaps
 * in SessionEndEventParamProvider. That provider gets the same date, eventId, event and store, and
 * the common part is built as for any event.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.eventparam.EventPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.SessionEndEventParamProvider;
import com.igaworks.adbrix.internal.storage.KeyValueStore;

import java.util.Date;

/**
 * The session end event, whose payload comes from SessionEndEventParamProvider.
 */
public final class EndSessionEventRequest extends EventRequest {
    public EndSessionEventRequest(AdEvent event, KeyValueStore store, DeviceProfile deviceProfile,
            UserPropertyProvider userPropertyProvider, IdentityProvider deviceIdProvider) {
        super(event, store, deviceProfile, userPropertyProvider, deviceIdProvider);
    }

    @Override
    public EventPropertyProvider createProvider(Date date) {
        return new SessionEndEventParamProvider(date, eventId, event, store);
    }
}

/*
 * Sends the session start event to events like its parent, and only the payload builder differs.
 * EventRequest.setEventDate calls createProvider on each rebuild, so this override makes
 * SessionIntervalProvider build the evts part. It is fed the same date, eventId, event and store,
 * and the common properties are built as for any event.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.eventparam.EventPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.SessionIntervalProvider;
import com.igaworks.adbrix.internal.storage.KeyValueStore;

import java.util.Date;

/**
 * The session start event, whose payload comes from SessionIntervalProvider.
 */
public final class StartSessionEventRequest extends EventRequest {
    public StartSessionEventRequest(AdEvent event, KeyValueStore store, DeviceProfile deviceProfile,
            UserPropertyProvider userPropertyProvider, IdentityProvider deviceIdProvider) {
        super(event, store, deviceProfile, userPropertyProvider, deviceIdProvider);
    }

    @Override
    public EventPropertyProvider createProvider(Date date) {
        return new SessionIntervalProvider(date, eventId, event, store);
    }
}

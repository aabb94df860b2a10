/*
 * Rebuilds the whole body on every setEventDate call. It stores the date, fills a fresh JSON
 * object with the common properties and the evts payload, and marks the body encoded.
 * createProvider is the hook subclasses override to change the payload, and getPath to change the
 * endpoint. eventId is generated once per instance, so every rebuild of the same request carries
 * the same id.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.EventPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;

/**
 * Uploads one event: {"common": ..., "evts": [event]}. The body is built whenever the date is set,
 * and every caller sets it before the body is read.
 */
public class EventRequest extends Request {
    public final AdEvent event;
    public final KeyValueStore store;
    public final DeviceProfile deviceProfile;
    public final UserPropertyProvider userPropertyProvider;
    public final IdentityProvider deviceIdProvider;
    /**
     * Random per object and, being public and non-final, replaceable. The provider reads whatever
     * value it holds at each rebuild.
     */
    public String eventId = UUID.randomUUID().toString();

    public EventRequest(AdEvent event, KeyValueStore store, DeviceProfile deviceProfile,
                        UserPropertyProvider userPropertyProvider, IdentityProvider deviceIdProvider) {
        this.event = event;
        this.store = store;
        this.deviceProfile = deviceProfile;
        this.userPropertyProvider = userPropertyProvider;
        this.deviceIdProvider = deviceIdProvider;
    }

    /**
     * Called from setEventDate on each call, with the date that was just set.
     */
    public EventPropertyProvider createProvider(Date date) {
        return new EventPropertyProvider(date, eventId, event, store);
    }

    @Override
    public String getPath() {
        return "events";
    }

    @Override
    public final void setEventDate(Date date) {
        // Runs first so that the stored date and the body built below agree.
        super.setEventDate(date);
        // A new object on each call, so a second call replaces the body rather than adding another
        // event.
        BaseJSONObject json = new BaseJSONObject();
        try {
            json.put("common", new CommonPropertyProvider(date, store, deviceProfile, deviceIdProvider).buildRequestInfo());
            json.put("evts", createProvider(date).buildEventPayload());
        } catch (JSONException e) {
            // If a put fails, the body keeps the keys added before the failure. For example, a
            // failing evts still leaves common in place.
            Adbrix.getInstance().getLogger().w("EventRequest", e, true);
        }
        body.json = json;
        // The only shown request type that sets this flag.
        body.encoded = true;
    }
}

/*
 * Sends a daily_first_open event at most once per calendar day. The date of the last send is kept
 * in the preference store as a yyyy-MM-dd string. run compares that string with today's date and
 * saves today before sending. It then builds an event request from the controller's preference,
 * device info, user property and identity providers and hands it to the event manager.
 */
package com.igaworks.adbrix.internal.controller;

import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.eventparam.DefaultEventParamProvider;
import com.igaworks.adbrix.internal.request.EventRequest;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.util.DateUtils;

import java.util.Date;

public final class DailyFirstOpenRunnable implements Runnable {

    public final DefaultController controller;

    public DailyFirstOpenRunnable(DefaultController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // 현재 날짜와 마지막으로 이벤트가 호출 된 날짜를 확인 한다.
        final String prefLastDailyEvent = ((PreferenceStore) controller.preference).getString("U1RSSU5HX09QRU5FRF9EQVRFX1dIRU5fREFJTFlfRklSU1RfT1BFTg==");
        // The dates are compared as strings, so two runs at 09:00 and 23:00 on the same day give
        // equal strings and the second run returns early.
        final String now = DateUtils.getDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));

        // The string for today is never null, so a stored value that differs from today, including
        // one that was never written, leads on to sending.
        if (now.equals(prefLastDailyEvent)) {
            // 같은 날이면 이벤트를 넘어가고,
            controller.logger.v("DefaultController", "The event will not be called because the date of the most recently called daily first open event is the same as today's date.", false);
            return;
        }

        controller.logger.i("DefaultController", "Daily First Open. NOW : " + now + " , PREV : " + prefLastDailyEvent, false);

        // 마지막으로 이벤트를 호출한 날짜를 Shared에 저장 한후
        ((PreferenceStore) controller.preference).putString("U1RSSU5HX09QRU5FRF9EQVRFX1dIRU5fREFJTFlfRklSU1RfT1BFTg==", now);

        // Event 호출
        if (controller.isStopped()) return;

        // Today's date is saved before the stop check. If the controller is stopped, today's event
        // is skipped and is not retried later that day.
        final DefaultEventParamProvider paramProvider = new DefaultEventParamProvider(controller.preference, null);
        final AdEvent internalAdEvent = new AdEvent("daily_first_open", paramProvider.buildParams(), controller.preference);
        // The same timestamp is set on the request and passed to receiveEvents, so both carry one
        // event time.
        final Date eventTime = new Date(System.currentTimeMillis());
        final EventRequest eventRequest = new EventRequest(
                internalAdEvent,
                controller.preference,
                controller.deviceInfo,
                controller.userPropertyProvider,
                controller.identityProvider
        );
        eventRequest.setEventDate(eventTime);

        controller.eventManager.receiveEvents(eventRequest, eventRequest.eventId, eventTime, true, true);
    }
}

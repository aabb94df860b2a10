package com.igaworks.adbrix.internal.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.event.EventHandler;
import com.igaworks.adbrix.internal.eventparam.DeepLinkOpenParamProvider;
import com.igaworks.adbrix.internal.eventparam.PlainEventParamProvider;
import com.igaworks.adbrix.internal.eventparam.StartSessionParamProvider;
import com.igaworks.adbrix.internal.request.DeferredDeepLinkEventRequest;
import com.igaworks.adbrix.internal.request.EndSessionEventRequest;
import com.igaworks.adbrix.internal.request.EventRequest;
import com.igaworks.adbrix.internal.request.StartSessionEventRequest;
import com.igaworks.adbrix.internal.listener.Component;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.dispatch.DelayedExecutor;
import com.igaworks.adbrix.internal.dispatch.DelayedTask;
import com.igaworks.adbrix.internal.state.Stoppable;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.DeepLinkUtils;
import com.igaworks.adbrix.internal.util.DeviceInfo;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.Date;
import java.util.UUID;

/**
 * Keeps one session per process in isSessionStarted. A start sends start_session, or only
 * deeplink_open if a session is already open. A pause schedules a 60 second timeout, and the
 * timeout sends end_session. If a session was never closed, the next cold start first sends
 * end_session for it.
 */
public final class SessionManager extends Stoppable {
    private static final String TAG = "SessionManager";

    // 세션 타임 아웃
    public static final long SESSION_TIMEOUT = 60 * 1000;

    // 디퍼드 딥링크 요청 딜레이 시간
    public static final long REQUEST_DEFERRED_DEEP_LINK_DELAY = 1 * 1000;

    // 애플리케이션 Context
    Context applicationContext;

    private final Logger logger;
    final Dispatcher executor;
    private final KeyValueStore preference;
    final Component clientManager;
    private final EventHandler eventHandler;

    private final DeviceProfile deviceProfileProvider;
    private final UserPropertyProvider userPropertyProvider;
    private final IdentityProvider identityProvider;

    private boolean isSessionStarted;

    /**
     * The logger comes from the Adbrix singleton, so Adbrix.getInstance() must already return an
     * instance when this is constructed.
     */
    public SessionManager(Dispatcher executor,
                          KeyValueStore preference,
                          Component clientManager,
                          EventHandler eventHandler,
                          DeviceProfile deviceProfileProvider,
                          UserPropertyProvider userPropertyProvider,
                          IdentityProvider identityProvider) {
        super(preference);

        this.executor = executor;
        this.preference = preference;
        this.clientManager = clientManager;
        this.eventHandler = eventHandler;
        this.deviceProfileProvider = deviceProfileProvider;
        this.userPropertyProvider = userPropertyProvider;
        this.identityProvider = identityProvider;

        this.logger = Adbrix.getInstance().getLogger();
    }

    /**
     * 세션 시작
     *
     * @param activity - 세션 시작 엑티비티
     * @param deepLinkIntent - 딥링크가 있는 경우 이벤트 발생 시 필요한 파라미터를 제공하기 위한 인텐트, 없는 경우 null
     */
    public final void startSession(Activity activity, Intent deepLinkIntent) {
        // 애플리케이션 Context 보관
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
        }

        // The foreground flag is set before any early return below, so even a deep link that is
        // ignored still marks the app as foreground.
        if (!this.isStopped()) {
            this.eventHandler.setForeground(true);
        }

        String deviceInfo = DeviceInfo.getInfo(activity);
        ((PreferenceStore) this.preference).putString("U1RSSU5HX0RFVklDRV9SRVNPTFVUSU9O", deviceInfo);
        PreferenceStore.preferences.edit().commit();

        final Date sessionStartedTime = new Date(System.currentTimeMillis());

        // 이미 세션이 시작된 경우 딥링크 이벤트만 처리
        if (this.isSessionStarted) {
            // 세션이 이미 시작되었단느 로그 출력
            logger.v(TAG, "session is already started", false);
            ((PreferenceStore) this.preference).putLong("TE9OR19MQVNUX09OX1JFU1VNRV9USU1F", sessionStartedTime.getTime());

            // The resume time was refreshed just above, so a later cold start compares against
            // this resume rather than the original start.
            boolean isDeepLinkOpen = false;
            Intent intentCandidate = null;

            // The activity's own intent wins over deepLinkIntent; deepLinkIntent is only checked
            // when the activity intent has no deep link.
            if (activity.getIntent() != null && DeepLinkUtils.hasDeepLink(activity.getIntent())) {
                isDeepLinkOpen = true;
                intentCandidate = activity.getIntent();
            }
            else if (deepLinkIntent != null && DeepLinkUtils.hasDeepLink(deepLinkIntent)) {
                isDeepLinkOpen = true;
                intentCandidate = deepLinkIntent;
            }

            if (isDeepLinkOpen) {
                Uri uri = DeepLinkUtils.getDeepLinkUri(intentCandidate);

                if (uri == null) {
                    logger.d(TAG, "deep link uri is null", true);
                    // With no URI, nothing is sent and no touch ID is stored.
                    return;
                }

                logger.i(TAG, "deep link: " + uri.toString(), false);

                if (uri.toString().contains("#")) {
                    uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
                }

                String deepLinkUrl = uri.toString(); // 딥링크
                String abxTouchId = uri.getQueryParameter("abx_tid"); // Ad-Brix 딥링크 추적 ID

                String abxDeepLinkUniqueDeviceId = uri.getQueryParameter("abx_tracker_id");

                boolean isUsedABXAppLink; // 기존에 legacy adbrix app link를 구현하였는지의 여부

                // 값을 얻어와 유효성 검사
                String isUsedABXAppLinkValue = uri.getQueryParameter("is_used_abx_applink");
                // A missing or empty value means false; any value other than "true"
                // (case-insensitive) also gives false.
                if (StringUtils.isEmpty(isUsedABXAppLinkValue)) {
                    isUsedABXAppLink = false;
                } else {
                    isUsedABXAppLink = Boolean.parseBoolean(isUsedABXAppLinkValue);
                }

                String lastAbxTouchId = ((PreferenceStore) this.preference).getString("U1RSSU5HX0xBU1RfQUJYX1RJRA==");

                // 유효한 딥링크가 아닌 경우 이벤트 발생 중지
                if (DeepLinkUtils.shouldIgnore(deepLinkUrl, abxTouchId, isUsedABXAppLink, lastAbxTouchId)) {
                    // The touch ID saved by the previous deep link is passed in, so the same link
                    // arriving again can be dropped here before any event is built.
                    return;
                }

                // 딥링크 오픈 이벤트 생성
                DeepLinkOpenParamProvider deepLinkOpenParamProvider = new DeepLinkOpenParamProvider(this.preference, deepLinkUrl, abxTouchId, abxDeepLinkUniqueDeviceId);
                AdEvent deepLinkOpenEvent = new AdEvent("deeplink_open", deepLinkOpenParamProvider.buildParams(), this.preference);
                EventRequest deepLinkOpenEventRequest = new EventRequest(deepLinkOpenEvent, this.preference, this.deviceProfileProvider, this.userPropertyProvider, this.identityProvider);
                // Both created and completed are stamped with the same session start time, so the
                // event shows no processing delay.
                deepLinkOpenEventRequest.setEventDate(sessionStartedTime);

                // 딥링크 이벤트에서 받은 abx_tid 값을 기억해서 중복 이벤트를 발생하지 않게 처리
                ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfQUJYX1RJRA==", abxTouchId);

                ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfREVFUExJTktfSUQ=", deepLinkOpenEventRequest.eventId);

                ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfT1BFTl9JRA==", deepLinkOpenEventRequest.eventId);
                PreferenceStore.preferences.edit().commit();

                deepLinkOpenEventRequest.setEventDate(sessionStartedTime);

                // 이벤트 핸들러를 통해서 실제로 전송
                this.eventHandler.receiveEvents(deepLinkOpenEventRequest, deepLinkOpenEventRequest.eventId, sessionStartedTime, true, true);
            }

            // 처리하였으므로 더이상 이벤트 발생할 게 없다
            return;
        }

        // 이전에 세션 시작의 기록이 남아 있는 경우 finish를 하지 않고 세션 start가 발생된 경우이므로, 비정상 endSession을 발생하여 기록 처리
        long lastStartedTime = PreferenceStore.preferences.getLong("TE9OR19MQVNUX09OX1JFU1VNRV9USU1F", 0L);
        // Both values default to 0, so on a first run 0 > 0 is false and no end_session is sent.
        // Example: start 5000 and end 0 means the last session never closed.
        long lastSessionEndTime = PreferenceStore.preferences.getLong("TE9OR19MQVNUX1NFU1NJT05fRU5EX1RJTUU=", 0L);

        // endSession 발생
        if (lastStartedTime > lastSessionEndTime) {
            logger.v(TAG, "endSession is requested because there has been a history of sessions previously started without session finalization.", false);
            // This must run before the new start time and the new session ID are written below.
            // endSession copies the stored start session ID, so the end_session carries the
            // previous session's ID. It also stores an end time, so the previous session is closed
            // only once.
            this.endSession(sessionStartedTime, false);
        }

        // 새 세션 시작 기록
        ((PreferenceStore) this.preference).putLong("TE9OR19MQVNUX09OX1JFU1VNRV9USU1F", sessionStartedTime.getTime());

        // start session 이벤트 생성
        if (!this.isStopped()) {
            logger.i(TAG, "startSession", false);

            // start session 이벤트를 발생하기 위해서 StartSessionParamProvider 필요
            StartSessionParamProvider startSessionParamProvider = new StartSessionParamProvider(this.preference, activity, deepLinkIntent);
            AdEvent startSessionEvent = new AdEvent("start_session", startSessionParamProvider.getParams(), this.preference);

            // 시간과 UUID로 식별 값을 생성하여 저장
            ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfU1RBUlRfU0VTU0lPTl9JRA==", System.currentTimeMillis() + ":" + UUID.randomUUID().toString());

            // 해당 이벤트에 대한 이벤트 요청 객체를 생성하고 이벤트 발생 요청 시간 체크
            StartSessionEventRequest startSessionEventRequest = new StartSessionEventRequest(startSessionEvent, this.preference, this.deviceProfileProvider, this.userPropertyProvider, this.identityProvider);
            startSessionEventRequest.setEventDate(sessionStartedTime);

            // 첫실행의 상태가 첫실행(first_open)인 경우
            if ("first_open".equals(startSessionParamProvider.getOpenType())) {
                // 이벤트 ID를 기록
                ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfRklSU1RfT1BFTl9JRA==", startSessionEventRequest.eventId);

                ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfT1BFTl9JRA==", startSessionEventRequest.eventId);

                PreferenceStore.preferences.edit().commit();

                // startSession 이벤트 발생을 완료
                startSessionEventRequest.setEventDate(sessionStartedTime);

                // 첫 실행에서 Deferred Deep Link 연동을 위한 이벤트를 발생, 해당 이벤트 역시 앞서 발생한 start session 이벤트와 이벤트 ID가 같다
                DeferredDeepLinkEventRequest deferredDeepLinkEventRequest = new DeferredDeepLinkEventRequest(startSessionEvent, this.preference, this.deviceProfileProvider, this.userPropertyProvider, this.identityProvider);
                // The deferred request overrides its own ID so the server can pair it with the
                // start_session sent in this same call.
                deferredDeepLinkEventRequest.eventId = startSessionEventRequest.eventId;
                deferredDeepLinkEventRequest.setEventDate(sessionStartedTime);

                // 지연 후 디퍼드 딥링크 처리 작업 실행
                DelayedTask deferredDeepLinkTask = new DelayedTask(new DeferredDeepLinkJob(this, deferredDeepLinkEventRequest));
                // The cast throws ClassCastException unless the dispatcher given to the
                // constructor is a DelayedExecutor.
                DelayedExecutor delayedExecutor = (DelayedExecutor) this.executor;
                synchronized (delayedExecutor) {
                    // Runs 1000 ms later, on first_open only.
                    delayedExecutor.schedule(deferredDeepLinkTask, SessionManager.REQUEST_DEFERRED_DEEP_LINK_DELAY);
                }
            }
            // 앱 실행으로 인한 시작이 딥링크 오픈인 경우
            else if ("deeplink_open".equals(startSessionParamProvider.getOpenType())) {
                // 딥링크 이벤트의 ID를 기록
                ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfREVFUExJTktfSUQ=", startSessionEventRequest.eventId);

                ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfT1BFTl9JRA==", startSessionEventRequest.eventId);
            }

            // 세션 시작 시간 기록
            long lastSessionStartTime = sessionStartedTime.getTime();
            ((PreferenceStore) preference).putLong("TE9OR19MQVNUX1NFU1NJT05fU1RBUlRfVElNRQ==", lastSessionStartTime);

            // 기기의 Remote config에서 이벤트가 Disable 되었는지 체크
            if (startSessionEvent.isBlockedByConfig(this.preference)) {
                logger.d(TAG, "this event is blocked by remote config. event: " + startSessionEvent.toString(), false);
            }
            // 샘플링 필터에서 이벤트가 Blocking 되었는지 체크
            else if (startSessionEvent.isSamplingBlocked(this.preference)) {
                logger.d(TAG, "this event is blocked by sampling filter. event: " + startSessionEvent.toString(), false);
            }
            // 실제로 이벤트 발생 처리
            else {
                PreferenceStore.preferences.edit().commit();
                this.eventHandler.receiveEvents(startSessionEventRequest, startSessionEventRequest.eventId, sessionStartedTime, true, true);
            }
        }

        // Set even when isStopped() skipped the start_session event, so later starts only take the
        // deep link path until the session ends.
        this.isSessionStarted = true;
    }

    /**
     * App Pause에 대한 endSession 및 타임아웃 관련 Task 위임
     */
    public final void pauseSession() {
        // The pause time is stored even when no session has started; only the timeout scheduling
        // is skipped.
        this.eventHandler.setForeground(false);

        // pause 발생시 간 체크
        final Date sessionEndTime = new Date(System.currentTimeMillis());
        ((PreferenceStore) this.preference).putLong("TE9OR19MQVNUX09OX1BBVVNFX1RJTUU=", sessionEndTime.getTime());

        // 아직 세션 시작이 되지 않아 start session을 요청하지 않았으므로 pause 못한다
        if (!this.isSessionStarted) {
            logger.v(TAG, "There is no history of sessions being started.", false);
            return;
        }

        // 타임아웃 대기 Task 위임
        DelayedTask sessionTimeoutTask = new DelayedTask(new SessionTimeoutJob(this, sessionEndTime));
        DelayedExecutor delayedExecutor = (DelayedExecutor) this.executor;
        synchronized (delayedExecutor) {
            // The job gets the pause time, so the end_session is stamped with when the user left,
            // not with when the 60000 ms timer fired.
            delayedExecutor.schedule(sessionTimeoutTask, SessionManager.SESSION_TIMEOUT);
        }
    }

    public final boolean isSessionStarted() {
        return this.isSessionStarted;
    }

    /**
     * onActivityPaused 이후 일정 시간이 지난 뒤의 세션 종료
     *
     * @param sessionEndTime - 세션이 종료되었다고 판단되는 시간
     */
    public final void onSessionTimeout(Date sessionEndTime) {
        // 아직 포그라운드 상태인 경우에는 endSession을 처리하지 않고 종료
        if (Adbrix.getInstance().isInForeground()) {
            logger.v(TAG, "onActivityPaused() is called and a certain amount of time has passed, but it is still in the foreground.", false);
            return;
        }

        // 이전 세션 시작 턴 시간
        long lastSessionStartTime = PreferenceStore.preferences.getLong("TE9OR19MQVNUX1NFU1NJT05fU1RBUlRfVElNRQ==", 0L);

        // pause 발생시 간 체크
        long currTime = System.currentTimeMillis();

        // 세션 시작 후 60초가 지나지 않았으면 종료하지 않음
        if ((currTime - lastSessionStartTime) <= SESSION_TIMEOUT) {
            logger.v(TAG, "Less than 60 seconds have passed since the session started.", false);
            return;
        }

        // 아직 세션 시작이 되지 않아 start session을 요청하지 않았으므로 pause 못한다
        if (!this.isSessionStarted) {
            logger.v(TAG, "There is no history of sessions being started.", false);
            return;
        }

        // A later pause has scheduled its own timeout, which ends the session from that pause.
        if (sessionEndTime.getTime() != PreferenceStore.preferences.getLong("TE9OR19MQVNUX09OX1BBVVNFX1RJTUU=", 0L)) {
            return;
        }

        // 실제 endSession 처리하는 부분
        this.endSession(sessionEndTime, true);

        // Cleared only after end_session is sent, so the next startSession takes the full start
        // path.
        this.isSessionStarted = false;
    }

    /**
     * 세션 종료
     *
     * @param sessionEndTime - 세션 종료 요청이 발생한 것으로 판단되는 시간
     * @param sync - 이벤트 핸들러에 전달되는 값
     */
    public final void endSession(Date sessionEndTime, boolean sync) {
        // When this returns early, no end time is stored, so the stored start time still compares
        // greater on the next cold start.
        if (this.isStopped())
            return;

        logger.i(TAG, "endSession", false);

        // The stored end time is the last pause, never later than the start time a cold start
        // stores next, while the event below is stamped with the sessionEndTime argument.
        long sessionEndTimeVal = PreferenceStore.preferences.getLong("TE9OR19MQVNUX09OX1BBVVNFX1RJTUU=", 0L);
        ((PreferenceStore) this.preference).putLong("TE9OR19MQVNUX1NFU1NJT05fRU5EX1RJTUU=", sessionEndTimeVal);

        // 세션 시작 시 생성한 식별 값을 복사
        ((PreferenceStore) this.preference).putString("U1RSSU5HX0xBU1RfRU5EX1NFU1NJT05fSUQ=", ((PreferenceStore) this.preference).getString("U1RSSU5HX0xBU1RfU1RBUlRfU0VTU0lPTl9JRA=="));

        PlainEventParamProvider eventParamProvider = new PlainEventParamProvider(this.preference);
        AdEvent endSessionEvent = new AdEvent("end_session", eventParamProvider.getEventParams(), this.preference);
        EventRequest endSessionEventRequest = new EndSessionEventRequest(endSessionEvent, this.preference, this.deviceProfileProvider, this.userPropertyProvider, this.identityProvider);

        PreferenceStore.preferences.edit().commit();
        // Only the created date is set here. The sync flag passes straight to the event handler: true
        // from the timeout, false from the cold start check.
        endSessionEventRequest.setEventDate(sessionEndTime);

        this.eventHandler.receiveEvents(endSessionEventRequest, endSessionEventRequest.eventId, sessionEndTime, sync, true);
    }
}

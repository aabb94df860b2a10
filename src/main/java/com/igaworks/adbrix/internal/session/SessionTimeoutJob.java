package com.igaworks.adbrix.internal.session;

import java.util.Date;

/**
 * Runs SESSION_TIMEOUT after a pause and ends the session if the app is still in the background.
 */
public final class SessionTimeoutJob implements Runnable {
    public final SessionManager sessionManager;
    public final Date sessionEndTime;

    public SessionTimeoutJob(SessionManager sessionManager, Date sessionEndTime) {
        this.sessionManager = sessionManager;
        this.sessionEndTime = sessionEndTime;
    }

    @Override
    public void run() {
        sessionManager.onSessionTimeout(sessionEndTime);
    }
}

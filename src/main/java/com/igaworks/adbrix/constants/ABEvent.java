/*
 * Only LOGIN and LOGOUT carry the "abx:" prefix, and DefaultController.logEvent compares event
 * names against those same two strings as literals.
 */
package com.igaworks.adbrix.constants;

/**
 * Names of the "abx" events the SDK handles.
 */
public abstract class ABEvent {
    public static final String LOGIN = "abx:login";
    public static final String LOGOUT = "abx:logout";
    public static final String START_SESSION = "start_session";
    public static final String END_SESSION = "end_session";
    public static final String DEEPLINK_OPEN = "deeplink_open";
    public static final String DAILY_FIRST_OPEN = "daily_first_open";
}

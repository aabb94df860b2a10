/*
 * Turns a task type code into a readable name for logging, as used by Task.toString.
 */
package com.igaworks.adbrix.internal.controller;

public abstract class TaskNames {
    /**
     * Codes 1 to 11 each map to one name. Any other code, including 0 or a negative number, gives
     * the text "null". For example, nameOf(5) returns LOG_EVENT and nameOf(12) returns "null".
     */
    public static String nameOf(int type) {
        switch (type) {
            case 1:
                return "FLUSH_JOB_QUEUE";
            case 2:
                return "INIT";
            case 3:
                return "START_SESSION";
            case 4:
                return "END_SESSION";
            case 5:
                return "LOG_EVENT";
            case 6:
                return "SET_USER_PROFILE";
            case 7:
                return "SET_USER_PROFILES";
            case 8:
                return "WIPE_DATA";
            case 9:
                return "DISABLE_SDK";
            case 10:
                return "ENABLE_SDK";
            case 11:
                return "SET_GOOGLE_ADVERTISING_ID";
            default:
                return "null";
        }
    }
}

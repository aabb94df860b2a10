/*
 * Implements the SDK's Logger by funnelling every level method into a single filter in print,
 * which writes through Log.println. A message prints only when three conditions hold:
 * setEnable(true) was called, its level reaches the set level, and, for debugOnly messages,
 * debugMode is true. The Throwable variants add the stack trace to the message.
 */
package com.igaworks.adbrix;

import android.util.Log;

import com.igaworks.adbrix.internal.support.logger.Logger;

/**
 * Prints through android.util.Log while enabled, from the set log level up.
 */
public final class AdbrixLogger implements Logger {
    /**
     * Public and set directly, not through the Logger interface; while false, every call with
     * debugOnly true is dropped.
     */
    public boolean debugMode;
    /**
     * Starts false, so nothing prints until setEnable(true) is called.
     */
    private boolean enable;
    private int logLevel = Log.VERBOSE;

    @Override
    public void v(String tag, String msg, boolean debugOnly) {
        print(Log.VERBOSE, tag, msg, null, debugOnly);
    }

    @Override
    public void d(String tag, String msg, boolean debugOnly) {
        print(Log.DEBUG, tag, msg, null, debugOnly);
    }

    @Override
    public void i(String tag, String msg, boolean debugOnly) {
        print(Log.INFO, tag, msg, null, debugOnly);
    }

    @Override
    public void w(String tag, String msg, boolean debugOnly) {
        print(Log.WARN, tag, msg, null, debugOnly);
    }

    @Override
    public void w(String tag, Throwable throwable, boolean debugOnly) {
        // The message is the throwable's toString, and print then adds its stack trace as well.
        print(Log.WARN, tag, String.valueOf(throwable), throwable, debugOnly);
    }

    @Override
    public void e(String tag, String msg, boolean debugOnly) {
        print(Log.ERROR, tag, msg, null, debugOnly);
    }

    @Override
    public void e(String tag, Throwable throwable, boolean debugOnly) {
        print(Log.ERROR, tag, String.valueOf(throwable), throwable, debugOnly);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable, boolean debugOnly) {
        print(Log.ERROR, tag, msg, throwable, debugOnly);
    }

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    private void print(int level, String tag, String msg, Throwable throwable, boolean debugOnly) {
        // Log's levels rise from VERBOSE (2) to ERROR (6): with the level set to INFO (4), v and d
        // are dropped while i, w and e pass.
        if (!enable || level < logLevel || (debugOnly && !debugMode)) return;
        Log.println(level, tag, throwable == null ? msg : msg + '\n' + Log.getStackTraceString(throwable));
    }
}

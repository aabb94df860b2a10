package com.igaworks.adbrix.internal.support.logger;

/**
 * SDK logger. A call whose last argument is true is printed only in debug mode.
 */
public interface Logger {
    void v(String tag, String msg, boolean debugOnly);

    void d(String tag, String msg, boolean debugOnly);

    void i(String tag, String msg, boolean debugOnly);

    void w(String tag, String msg, boolean debugOnly);

    void w(String tag, Throwable throwable, boolean debugOnly);

    void e(String tag, String msg, boolean debugOnly);

    void e(String tag, Throwable throwable, boolean debugOnly);

    void e(String tag, String msg, Throwable throwable, boolean debugOnly);

    void setEnable(boolean enable);

    void setLogLevel(int logLevel);

    boolean isDebugMode();
}

package com.igaworks.adbrix;

/**
 * Receives the deferred deep link instead of having it launched (see blockDeferredDeepLinkLaunch).
 */
public interface AdbrixDeferredDeepLinkListener {
    void onReceiveDeferredDeepLink(String deepLink);
}

package com.igaworks.adbrix;

/**
 * The app key given to init, and the back end's base URL, taken from the system property
 * adbrix.server.url (there is no built-in host).
 */
public final class AdbrixProperties {
    public static String getApplicationKey() {
        return Adbrix.getInstance().getAppKey();
    }

    public static String getServerUrl() {
        return System.getProperty("adbrix.server.url");
    }
}

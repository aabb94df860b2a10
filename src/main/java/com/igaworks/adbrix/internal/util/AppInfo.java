package com.igaworks.adbrix.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.igaworks.adbrix.Adbrix;

/**
 * Facts about the device's state, read from the Context.
 */
public abstract class AppInfo {
    public static String getCarrierName(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            Adbrix.getInstance().getLogger().w("AppInfo", e, true);
            return null;
        }
    }

    /**
     * "wifi", "mobile", or null when there is no network or it can't be read.
     */
    public static String getNetworkName(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null) return null;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        } catch (Exception e) {
            Adbrix.getInstance().getLogger().w("AppInfo", e, true);
        }
        return null;
    }

    /**
     * A build signed with test keys counts as rooted.
     */
    public static boolean isRooted(Context context) {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /**
     * True when the device has no telephony, so it can only reach networks over Wi-Fi.
     */
    public static boolean isWifiOnly(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "24" or "12", as the user set the clock.
     */
    public static String getDeviceTimeType(Context context) {
        return DateFormat.is24HourFormat(context) ? "24" : "12";
    }

    /**
     * The sticky battery broadcast, or null when there is none.
     */
    public static Intent getBatteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Battery level in percent, -1 when unknown.
     */
    public static int getBatteryLevel(Intent batteryStatus) {
        if (batteryStatus == null) return -1;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static boolean isCharging(Intent batteryStatus) {
        return batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}

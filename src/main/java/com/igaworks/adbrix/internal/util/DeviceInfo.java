/*
 * Static readers of device facts. Most read a Context's resource configuration, display metrics or
 * application info; the rest read Build constants or the default time zone. getInfo joins the
 * width and height readers into one resolution string.
 */
package com.igaworks.adbrix.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts read from Build and the Context.
 */
public abstract class DeviceInfo {
    /**
     * The screen resolution as "widthxheight", or null without an activity.
     */
    public static String getInfo(Activity activity) {
        if (activity == null) return null;
        // For example, 1080 by 2340 pixels gives 1080x2340. The values are the activity's current
        // display metrics, so they swap when the screen rotates.
        return getScreenWidth(activity) + "x" + getScreenHeight(activity);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isTablet(Context context) {
        // Masks out the size class from screenLayout. Large and xlarge count as a tablet; small
        // and normal do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPortrait(Context context) {
        // Anything not landscape counts as portrait, including an undefined orientation.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Locale getLocale(Context context) {
        // The first entry of the locale list, the user's top preference; getLocales needs API 24.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Minutes from UTC now, e.g. 540 for Seoul.
     */
    public static int getTimezoneOffset() {
        // Offset at this instant, so daylight saving is included. The milliseconds are divided by
        // 60000; for example, -18000000 gives -300.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static boolean isDebuggable(Context context) {
        // True when the app's ApplicationInfo has the debuggable flag set.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

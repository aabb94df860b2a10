/*
 * Captures a one-time snapshot of device, locale, network and battery attributes into final fields
 * in its constructor. Values that change later, such as battery level or orientation, stay as read
 * until a new instance is built. The language and the network country are upper-cased with
 * Locale.US. The carrier name goes through ValueEncoder before it is stored. The logger comes from
 * the Adbrix singleton, so that singleton must be available before construction.
 */
package com.igaworks.adbrix.internal.device;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.encoding.ValueEncoder;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.AppInfo;
import com.igaworks.adbrix.internal.util.DeviceInfo;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.Locale;

public final class DeviceProfileProvider implements DeviceProfile {

    public final Logger logger;

    public final String platform;
    public final String language;
    public final String countryCode;
    public final String carrierName;
    public final String networkName;
    public final String deviceModel;
    public final String deviceBrand;
    public final int screenWidth;
    public final int screenHeight;
    public final String osVersion;
    public final int timezoneOffset;
    public final boolean tablet;
    public final boolean rooted;
    public final boolean debuggable;
    public final boolean isPortrait;
    public final String deviceTimeType;
    public final boolean isWifiOnly;
    public final int batteryLevel;
    public final boolean batteryCharge;

    public DeviceProfileProvider(Context context) {
        // The logger is assigned first because resolveCountryCode, called further down in this
        // constructor, uses it in its catch block.
        this.logger = Adbrix.getInstance().getLogger();
        this.deviceModel = DeviceInfo.getDeviceModel();
        this.deviceBrand = DeviceInfo.getDeviceBrand();
        this.osVersion = DeviceInfo.getOsVersion();
        this.tablet = DeviceInfo.isTablet(context);
        this.platform = "and";
        this.carrierName = ValueEncoder.encode(AppInfo.getCarrierName(context));
        this.networkName = AppInfo.getNetworkName(context);
        this.language = toLanguageCode(DeviceInfo.getLocale(context));
        this.countryCode = resolveCountryCode(context);
        this.timezoneOffset = DeviceInfo.getTimezoneOffset();
        this.screenWidth = DeviceInfo.getScreenWidth(context);
        this.rooted = AppInfo.isRooted(context);
        this.screenHeight = DeviceInfo.getScreenHeight(context);
        this.debuggable = DeviceInfo.isDebuggable(context);
        this.isPortrait = DeviceInfo.isPortrait(context);
        this.deviceTimeType = AppInfo.getDeviceTimeType(context);
        this.isWifiOnly = AppInfo.isWifiOnly(context);
        // A single battery status intent feeds both the level and the charging reads, so the two
        // values come from the same sample.
        Intent batteryStatus = AppInfo.getBatteryStatus(context);
        this.batteryLevel = AppInfo.getBatteryLevel(batteryStatus);
        this.batteryCharge = AppInfo.isCharging(batteryStatus);
    }

    /**
     * For example, a locale with language "en" gives "EN", and an empty language gives null.
     * Locale.US keeps the upper-casing independent of the device's default locale.
     */
    public static String toLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        if (StringUtils.isEmpty(language)) return null;
        return language.toUpperCase(Locale.US);
    }

    /**
     * This prefers the network country when the SIM is ready and the phone is not CDMA. For
     * example, "kr" becomes "KR". Otherwise it falls back to the default locale's country.
     */
    public final String resolveCountryCode(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY &&
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (!StringUtils.isEmpty(networkCountryIso)) {
                    return networkCountryIso.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // Any exception here, including a missing telephony service, is logged and falls
            // through to the locale fallback.
            logger.w("DefaultDeviceProfileProvider", e, true);
        }
        // The fallback is returned as the default locale gives it, which is an empty string when
        // the locale has no country.
        return Locale.getDefault().getCountry();
    }
}

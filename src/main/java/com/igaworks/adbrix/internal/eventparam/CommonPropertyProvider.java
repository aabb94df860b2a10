/*
 * Builds the request-level envelope sent with events: request time, an identity block, a device
 * block and app and SDK metadata. buildRequestInfo calls buildIdentity and buildDeviceInfo and
 * nests their results. Device and identity values come from casting the constructor arguments to
 * DeviceProfileProvider and DeviceIdProvider; other values come from string keys in the preference
 * store. Each builder catches JSONException, logs it and returns the fields added before the
 * failure, so callers may get a partial object rather than an exception. The arguments must really
 * be those concrete classes, since a different implementation fails its cast and that is not
 * caught.
 */
package com.igaworks.adbrix.internal.eventparam;

import android.os.Build;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.constants.AB;
import com.igaworks.adbrix.internal.device.DeviceIdProvider;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.DeviceProfileProvider;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonPropertyProvider {

    /**
     * Formatted into request_datetime on each buildRequestInfo call, so repeated calls report the
     * same time.
     */
    public final Date requestTime;
    public final IdentityProvider identity;
    public final DeviceProfile deviceInfo;
    public final KeyValueStore preference;

    public final Logger logger;

    public CommonPropertyProvider(
            Date requestTime,
            KeyValueStore preference,
            DeviceProfile deviceInfo, IdentityProvider identity) {
        this.requestTime = requestTime;
        this.preference = preference;
        this.deviceInfo = deviceInfo;
        this.identity = identity;

        logger = Adbrix.getInstance().getLogger();
    }

    //-- request
    public final JSONObject buildRequestInfo() {
        BaseJSONObject requestInfo = new BaseJSONObject();
        try {
            // The Z is a quoted literal in the pattern, so the text is UTC only if the formatter
            // from DateUtils uses the UTC time zone.
            requestInfo.put("request_datetime", DateUtils.getDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(requestTime));
            requestInfo.put("identity", buildIdentity());
            requestInfo.put("device_info", buildDeviceInfo());
            // package_name, installer and app_version are read from stored strings, not from the
            // running package, so they reflect whatever was last saved under those keys.
            requestInfo.put("package_name", ((PreferenceStore) preference).getString("U1RSSU5HX1BBQ0tBR0VfTkFNRQ"));
            requestInfo.put("appkey", AdbrixProperties.getApplicationKey());
            requestInfo.put("api_version", "6.0.0");
            requestInfo.put("sdk_version", AB.SDK_VERSION);
            requestInfo.put("installer", ((PreferenceStore) preference).getString("U1RSSU5HX0lOU1RBTExFUg=="));
            requestInfo.put("app_version", ((PreferenceStore) preference).getString("U1RSSU5HX0FQUF9WRVJTSU9O"));
            requestInfo.put("build_id", Build.ID);
        } catch (JSONException e) {
            logger.w("CommonPropertyProvider", e, true);
        }

        return requestInfo;
    }


    /**
     * Reads every field except resolution straight from public fields of the DeviceProfileProvider
     * snapshot. Resolution comes from the preference store instead.
     */
    public final BaseJSONObject buildDeviceInfo() {
        //--deviceInfo
        BaseJSONObject newDeviceInfo = new BaseJSONObject();
        try {
            newDeviceInfo.put("os", ((DeviceProfileProvider) deviceInfo).osVersion);
            newDeviceInfo.put("model", ((DeviceProfileProvider) deviceInfo).deviceModel);
            newDeviceInfo.put("vendor", ((DeviceProfileProvider) deviceInfo).deviceBrand);
            newDeviceInfo.put("resolution", ((PreferenceStore) preference).getString("U1RSSU5HX0RFVklDRV9SRVNPTFVUSU9O"));
            newDeviceInfo.put("is_portrait", ((DeviceProfileProvider) deviceInfo).isPortrait);
            newDeviceInfo.put("platform", ((DeviceProfileProvider) deviceInfo).platform);
            newDeviceInfo.put("network", ((DeviceProfileProvider) deviceInfo).networkName);
            newDeviceInfo.put("carrier", ((DeviceProfileProvider) deviceInfo).carrierName);
            newDeviceInfo.put("language", ((DeviceProfileProvider) deviceInfo).language);
            newDeviceInfo.put("country", ((DeviceProfileProvider) deviceInfo).countryCode);
            newDeviceInfo.put("time_zone_offset", ((DeviceProfileProvider) deviceInfo).timezoneOffset);
            newDeviceInfo.put("device_time_type", ((DeviceProfileProvider) deviceInfo).deviceTimeType);
            newDeviceInfo.put("is_wifi_only", ((DeviceProfileProvider) deviceInfo).isWifiOnly);
            newDeviceInfo.put("batt_l", ((DeviceProfileProvider) deviceInfo).batteryLevel);
            newDeviceInfo.put("batt_c", ((DeviceProfileProvider) deviceInfo).batteryCharge);
        } catch (JSONException e) {
            logger.w("CommonPropertyProvider", e, true);
        }
        return newDeviceInfo;
    }

    /**
     * Draws on three sources: DeviceIdProvider methods for adid, uuid and igaw_id; the provider's
     * own store for gaid and dfn_id; and the static shared preferences for the opt-out flag.
     */
    public final BaseJSONObject buildIdentity() {

        BaseJSONObject newIdentity = new BaseJSONObject();
        try {
            newIdentity.put("adid", ((DeviceIdProvider) identity).getDeviceIdentifier());
            newIdentity.put("gaid", ((PreferenceStore) ((DeviceIdProvider) identity).store).getString("U1RSSU5HX0dBSUQ="));
            newIdentity.put("uuid", ((DeviceIdProvider) identity).getRandomUuid());
            // If BaseJSONObject keeps plain org.json put, a null value removes the key instead of
            // storing JSON null. In that case idfa, idfv, device_id and registration_id are absent
            // from the result.
            newIdentity.put("idfa", null);
            newIdentity.put("idfv", null);
            newIdentity.put("igaw_id", ((DeviceIdProvider) identity).getIgaIdentifier());
            newIdentity.put("dfn_id", ((PreferenceStore) ((DeviceIdProvider) identity).store).getString("U1RSSU5HX0RGTl9JRA=="));
            // The opt-out flag reads false when it was never stored.
            newIdentity.put("ad_id_opt_out", PreferenceStore.preferences.getBoolean("Qk9PTEVBTl9BRElEX09QVF9PVVQ=", false));
            newIdentity.put("device_id", null);
            newIdentity.put("registration_id", null);
            // Both push flags are constant false here, whatever the device state.
            newIdentity.put("is_push_enable", false);
            newIdentity.put("is_push_enable_os", false);

        } catch (JSONException e) {
            logger.w("CommonPropertyProvider", e, true);
        }
        return newIdentity;
    }
}

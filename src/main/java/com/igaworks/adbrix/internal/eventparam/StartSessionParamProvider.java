/*
 * Builds the parameters of a session-start event and decides its open type. The constructor first
 * resets the session order number to 1. It then picks first_open when no first-open id is stored,
 * adding install details from preferences. It picks deeplink_open when the activity's or the
 * caller's intent carries a deep link that DeepLinkUtils.shouldIgnore lets through, and basic_open
 * in every other case. All values go into the inherited root object, which getParams returns, and
 * getOpenType reports the choice. For deep-link opens the click ad key is saved under config key
 * 36 and passed to shouldIgnore on later starts.
 */
package com.igaworks.adbrix.internal.eventparam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.internal.json.PrefixedValueJSONObject;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.util.DeepLinkUtils;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONException;

public final class StartSessionParamProvider extends BaseEventParamProvider {

    private String openType;

    public final static String KEY_ABX_TRACKER_ID = "abx:abx_tracker_id";
    public final static String KEY_OPEN_TYPE = "abx:open_type";
    public final static String KEY_DEEPLINK_ADKEY = "abx:deeplink_adkey";
    public final static String KEY_MARKET_INSTALL_BTN_CLICKED = "abx:market_install_btn_clicked";
    public final static String KEY_APP_INSTALL_START = "abx:app_install_start";
    public final static String KEY_APP_INSTALL_COMPLETED = "abx:app_install_completed";
    public final static String KEY_REFERRER = "abx:referrer";
    public final static String KEY_APP_FIRST_OPEN = "abx:app_first_open";
    public final static String KEY_CLICK_ADKEY = "abx:click_adkey";

    private final static String TAG = "StartSessionParamProvider";

    public StartSessionParamProvider(KeyValueStore store, Activity activity, Intent callerIntent) {
        super(store);

        // Runs before the open-type branches, so root holds the session order number even when a
        // branch returns early.
        resetSessionOrder();

        // Default that stays in place if a JSONException ends the constructor before another type
        // is set.
        openType = "basic_open";

        try {
            if(isFirstOpen()) {
                openType = "first_open";
                root.put(KEY_OPEN_TYPE, openType);
                putInstallParams();
            } else {
                Intent deeplinkIntent = null;
                boolean hasDeepLink = false;

                // The activity's own intent is checked first, so it wins when both intents carry a
                // deep link.
                if(StringUtils.isValid(activity) && StringUtils.isValid(activity.getIntent()) && DeepLinkUtils.hasDeepLink(activity.getIntent())) {
                    hasDeepLink = true;
                    deeplinkIntent = activity.getIntent();
                } else if(StringUtils.isValid(callerIntent) && DeepLinkUtils.hasDeepLink(callerIntent)) {
                    hasDeepLink = true;
                    deeplinkIntent = callerIntent;
                }

                if(hasDeepLink) {
                    Uri deeplink = DeepLinkUtils.getDeepLinkUri(deeplinkIntent);
                    // A link was detected but no Uri could be extracted, so the start falls back
                    // to a basic open.
                    if(deeplink == null) {
                        logger.d(StartSessionParamProvider.TAG, "deep link uri is null", true);
                        openType = "basic_open";
                        root.put(KEY_OPEN_TYPE, openType);
                        return;
                    }
                    logger.i(StartSessionParamProvider.TAG, "deep link: " + deeplink.toString(), false);

                    // '#' is replaced by its escape before the query parameters are read
                    if(deeplink.toString().contains("#")) {
                        deeplink = Uri.parse(deeplink.toString().replaceAll("\\#", "%23"));
                    }

                    String fullDeepLink = deeplink.toString();
                    String clickAdKey = deeplink.getQueryParameter("abx_tid");
                    String trackerId = deeplink.getQueryParameter("abx_tracker_id");
                    String isUsedAbxApplinkStr = deeplink.getQueryParameter("is_used_abx_applink");
                    boolean isUsedAbxApplink = false;
                    // A missing or blank parameter leaves false; parseBoolean is true only for
                    // "true", in any case.
                    if (StringUtils.hasText(isUsedAbxApplinkStr)) {
                        isUsedAbxApplink = Boolean.parseBoolean(isUsedAbxApplinkStr);
                    }

                    // The previously saved click ad key is passed in. When shouldIgnore says so,
                    // the link is treated as a basic open and nothing more is recorded.
                    if (DeepLinkUtils.shouldIgnore(fullDeepLink, clickAdKey, isUsedAbxApplink, ((PreferenceStore) store).getString(ConfigKeys.getKey(36)))) {
                        openType = "basic_open";
                        root.put(KEY_OPEN_TYPE, openType);
                        return;
                    }

                    openType = "deeplink_open";
                    root.put(KEY_OPEN_TYPE, openType);
                    // A null click ad key or tracker id is not written: root's put rejects null
                    // with a logged error and leaves the key absent.
                    root.put(KEY_DEEPLINK_ADKEY, clickAdKey);
                    root.put(KEY_ABX_TRACKER_ID, trackerId);

                    ((PreferenceStore) store).putString(ConfigKeys.getKey(36), clickAdKey);
                } else {
                    openType = "basic_open";
                    root.put(KEY_OPEN_TYPE, openType);
                }
            }
        } catch(JSONException jsonException) {
            logger.w(StartSessionParamProvider.TAG, jsonException, true);
        }

    }

    public final String getOpenType() {
        return openType;
    }

    /**
     * First open means the stored first-open id is empty as judged by StringUtils.isEmpty,
     * including when it was never written.
     */
    public final boolean isFirstOpen() {
        return StringUtils.isEmpty(((PreferenceStore) preference).getString("U1RSSU5HX0xBU1RfRklSU1RfT1BFTl9JRA=="));
    }

    public final PrefixedValueJSONObject getParams() {
        return root;
    }

    /**
     * Copies the stored install details into root. root tags the numbers, so a timestamp of -1 is
     * sent as "long:-1".
     */
    public final void putInstallParams() {
        /*
        * 필요 목록
        0. referrer, 1. marketButtonClickTime, 2. marketInstallStartTime, 3. appInstallCompleted, 4. first open key, 5. clickAdkey
         */
        final String referrer = ((PreferenceStore) preference).getString("U1RSSU5HX0lOU1RBTExfUkVGRVJSRVI=");
        // -1 is the default for a missing key.
        long marketButtonClickTime = PreferenceStore.preferences.getLong("TE9OR19SRUZFUlJFUl9DTElDS19USU1FU1RBTVBfU0VDT05EUw==",  -1L);
        final long marketInstallStartTime = PreferenceStore.preferences.getLong("TE9OR19JTlNUQUxMX0JFR0lOX1RJTUVTVEFNUF9TRUNPTkRT",  -1L);
        final int appInstallCompleted = PreferenceStore.preferences.getInt("SU5UX0FQUF9JTlNUQUxMX0NPTVBMRVRFRA==", 0);
        final int firstOpenKey = PreferenceStore.preferences.getInt("SU5UX0FQUF9GSVJTVF9PUEVO", 0);
        final String clickAdKey = ((PreferenceStore) preference).getString("U1RSSU5HX0NMSUNLX0FES0VZ");


        // A stored 0 is sent the same way as a missing value, -1; the install start time below
        // gets the same treatment.
        if(marketButtonClickTime==0L){ marketButtonClickTime = -1; }

        try {
            root.put(StartSessionParamProvider.KEY_MARKET_INSTALL_BTN_CLICKED, marketButtonClickTime);
            root.put(StartSessionParamProvider.KEY_APP_INSTALL_START, (marketInstallStartTime!=0L) ? marketInstallStartTime:-1L);
            root.put(StartSessionParamProvider.KEY_APP_INSTALL_COMPLETED, appInstallCompleted);
            root.put(StartSessionParamProvider.KEY_REFERRER, referrer);
            root.put(StartSessionParamProvider.KEY_APP_FIRST_OPEN, firstOpenKey);
            root.put(StartSessionParamProvider.KEY_CLICK_ADKEY, clickAdKey);
        } catch (Exception e) {
            logger.w(StartSessionParamProvider.TAG, e, false);
        }


    }

    /**
     * Sets the order number to 1 in the field, in preferences and in root. It holds the preference
     * lock so that concurrent users of that object do not interleave with the reset.
     */
    public final void resetSessionOrder(){
        synchronized (preference) {
            this.sessionOrderNo = 1L;
            ((PreferenceStore) preference).putLong("TE9OR19TRVNTSU9OX09SREVSX05P", 1L);
            PreferenceStore.preferences.edit().commit();
            try {
                root.put("abx:session_order_no", sessionOrderNo);
            } catch (JSONException e) {
                logger.w(StartSessionParamProvider.TAG, e, false);
            }
        }
    }
}

package com.igaworks.adbrix.internal.util;

import android.content.Intent;
import android.net.Uri;

public abstract class DeepLinkUtils {
    public static boolean hasDeepLink(Intent intent) {
        return intent != null && intent.getData() != null;
    }

    public static Uri getDeepLinkUri(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    /**
     * A deep link is ignored when it has no URL, when the legacy app link already reported it, or
     * when its abx_tid is the one last handled.
     */
    public static boolean shouldIgnore(String deepLink, String abxTid, boolean isUsedAbxAppLink, String lastAbxTid) {
        if (StringUtils.isEmpty(deepLink)) return true;
        if (isUsedAbxAppLink) return true;
        return !StringUtils.isEmpty(abxTid) && abxTid.equals(lastAbxTid);
    }
}

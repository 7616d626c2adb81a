package com.velrilio.sdk.utils.url;

import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;

import java.net.URLEncoder;

/**
 * Fills the macros of the server-side show and reward URLs.
 */
public class UrlUtil {
    /** The channel name the SDK's life-cycle events are recorded under. */
    public static String eventChannel = "velrilio";

    /**
     * Replaces __LOAD_ID__, __PLACEMENT_ID__ and __USER_ID__ in the show URL; "" when there is none.
     */
    public static String buildShowUrl(WindMillAdRequest request, String loadId, String showUrl) {
        return fill(request, loadId, showUrl);
    }

    /**
     * Replaces the same macros as buildShowUrl in the reward URL.
     */
    public static String buildRewardUrl(WindMillAdRequest request, String loadId, String rewardUrl) {
        return fill(request, loadId, rewardUrl);
    }

    /**
     * Every occurrence of each macro is replaced with its encoded value. A null request fills
     * placement and user with "".
     */
    private static String fill(WindMillAdRequest request, String loadId, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url.replace("__LOAD_ID__", encode(loadId))
                .replace("__PLACEMENT_ID__", encode(request != null ? request.getPlacementId() : ""))
                .replace("__USER_ID__", encode(request != null ? request.getUserId() : ""));
    }

    /**
     * The value URL-encoded as UTF-8; "" for null.
     */
    public static String encode(String value) {
        try {
            // URLEncoder turns a space into "+", not "%20": load id "a b" becomes "a+b".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}

package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;

/**
 * Sends the win, lose and bid notice URLs of server-to-server bidding.
 */
public class TrackUtil {

    /**
     * Sends the URL with GET in the background; an empty URL is ignored.
     */
    public static void send(final String url, final String event, final AdStrategy strategy, final WindMillAdRequest request) {
        // An empty or null URL sends nothing, so callers may pass unset notice URLs without
        // checking them first.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpRequester.submit(new Runnable() {
            @Override
            public void run() {
                // The strategy and the request may both be null; the log line then has empty
                // fields.
                String source = strategy != null ? strategy.getName() + ":" + strategy.getPlacementId() : "";
                try {
                    HttpRequester.request("GET", url, null, HttpRequester.DEFAULT_TIMEOUT);
                    WMLogUtil.d("track " + event + " sent " + source + " load " + (request != null ? request.getLoadId() : ""));
                } catch (Exception e) {
                    WMLogUtil.d("track " + event + " failed " + source + ": " + e.getMessage());
                }
            }
        });
    }
}

package com.velrilio.sdk.adcontrol;

import org.json.JSONObject;

/**
 * The server-side show and reward record of one shown ad: the JSON body and the two URLs. The
 * show state becomes 1 once the show record was answered.
 */
public class ReportInfo {
    /**
     * 10 * 1000 = 10 000 ms, used for both the show and the reward request.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final JSONObject body;
    private final String showUrl;
    private final String rewardUrl;
    /**
     * 0 until the show record is answered. Volatile, so the change is seen on every thread.
     */
    private volatile int showState;

    public ReportInfo(JSONObject body, String showUrl, String rewardUrl) {
        this.body = body;
        this.showUrl = showUrl;
        this.rewardUrl = rewardUrl;
    }

    public JSONObject getBody() {
        return body;
    }

    public String getShowUrl() {
        return showUrl;
    }

    public String getRewardUrl() {
        return rewardUrl;
    }

    /**
     * The request timeout in ms.
     */
    public int getTimeout() {
        return TIMEOUT_MS;
    }

    public int getShowState() {
        return showState;
    }

    public void setShowState(int showState) {
        this.showState = showState;
    }
}

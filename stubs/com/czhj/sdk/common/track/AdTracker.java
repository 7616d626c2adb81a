// Replacement for the ad SDK's common library (com.czhj.sdk.common.track), which can't be had
// here: one tracking URL to send for an event, with its retry count and extra info.
package com.czhj.sdk.common.track;

public class AdTracker {
    public enum MessageType {
        TOBID_TRACKING_URL
    }

    private final MessageType messageType;
    private final String url;
    private final String event;
    private final String requestId;
    private int retryNum;
    private String extInfo;

    public AdTracker(MessageType messageType, String url, String event, String requestId) {
        this.messageType = messageType;
        this.url = url;
        this.event = event;
        this.requestId = requestId;
    }

    public String getUrl() {
        return url;
    }

    public String getEvent() {
        return event;
    }

    public String getRequest_id() {
        return requestId;
    }

    public int getRetryNum() {
        return retryNum;
    }

    public void setRetryNum(int retryNum) {
        this.retryNum = retryNum;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }
}

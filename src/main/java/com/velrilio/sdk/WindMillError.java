/*
 * Error value of the SDK: a fixed int code with a message that can change. The codes fall in
 * blocks: 6001xx for initialisation, 6002xx for rejected load requests, 6003xx for request, fill,
 * timeout, adapter and strategy failures, and 6004xx for showing. Errors compare by identity, so
 * matching a code means comparing getErrorCode.
 */
package com.velrilio.sdk;

/**
 * An SDK error: a code and a message. The constants are shared instances, so a caller that wants
 * its own message should change a copy().
 */
public class WindMillError {
    /**
     * Shared constants: setMessage on one of them changes it for every holder of that constant.
     */
    public static final WindMillError ERROR_NOT_INIT = new WindMillError(600100, "sdk is not initialised");
    public static final WindMillError ERROR_INIT_EXCEPTION = new WindMillError(600101, "sdk initialisation failed");
    public static final WindMillError ERROR_PLACEMENT_ID_IS_EMPTY = new WindMillError(600200, "placement id is empty");
    public static final WindMillError ERROR_AD_COUNT_IS_EMPTY = new WindMillError(600201, "ad count must be greater than 0");
    public static final WindMillError ERROR_GDPR_DENIED = new WindMillError(600202, "privacy authorisation denied");
    public static final WindMillError ERROR_AD_LOAD_FAIL_LOADING = new WindMillError(600203, "ad is already loading");
    public static final WindMillError ERROR_AD_LOAD_FAIL_INTERVAL = new WindMillError(600204, "ad load interval is too short");
    public static final WindMillError ERROR_AD_REQUEST = new WindMillError(600300, "ad request error");
    public static final WindMillError ERROR_AD_NO_FILL = new WindMillError(600301, "no ad fill");
    public static final WindMillError ERROR_LOAD_AD_TIME_OUT = new WindMillError(600302, "ad load timeout");
    public static final WindMillError ERROR_CHANNEL_LOAD_AD_TIME_OUT = new WindMillError(600303, "channel load timeout");
    public static final WindMillError ERROR_NOT_FOUND_ADAPTER = new WindMillError(600304, "adapter not found");
    public static final WindMillError ERROR_AD_ADAPTER_LOAD = new WindMillError(600305, "adapter load error");
    public static final WindMillError ERROR_AD_ADAPTER_VERSION_ERROR = new WindMillError(600306, "adapter version is too low");
    public static final WindMillError ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR = new WindMillError(600307, "custom adapter version is too low");
    public static final WindMillError ERROR_NULL_STRATEGY = new WindMillError(600308, "strategy is empty");
    public static final WindMillError ERROR_AD_FREQUENCY_LIMIT = new WindMillError(600309, "ad source reached its frequency cap");
    public static final WindMillError ERROR_AD_FILTERED = new WindMillError(600310, "ad source filtered out");
    /**
     * The 6004xx codes cover ads that were loaded but cannot be shown or played.
     */
    public static final WindMillError ERROR_AD_NOT_READY = new WindMillError(600400, "ad is not ready");
    public static final WindMillError ERROR_ALLAD_NOT_READY = new WindMillError(600401, "no ready ad");
    public static final WindMillError ERROR_AD_PLAY = new WindMillError(600402, "ad play error");
    public static final WindMillError ERROR_AD_PLAY_NETWORK_NOT_READY = new WindMillError(600403, "network ad is not ready");
    public static final WindMillError ERROR_AD_PLAY_NETWORK_EXPIRED = new WindMillError(600404, "network ad has expired");

    private final int errorCode;
    /**
     * volatile so a message set on one thread is seen on another; the code itself is final.
     */
    private volatile String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Changes this instance in place; on a shared constant that reaches every holder.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns a new, independent error with the same code and message.
     */
    public WindMillError copy() {
        // The copy shares no state with this error, so e.g. ERROR_AD_NO_FILL.copy() given a new
        // message still has code 600301 and leaves the constant's message alone.
        return new WindMillError(errorCode, message);
    }

    @Override
    public String toString() {
        // Shows both fields, e.g. WindMillError{code=600100, message=sdk is not initialised}.
        return "WindMillError{code=" + errorCode + ", message=" + message + "}";
    }
}

package com.velrilio.sdk.base;

/**
 * An error reported by an adapter: the SDK code and message, plus the network's own code when it
 * gave one.
 */
public class WMAdapterError {
    private final int errorCode;
    private final String message;
    private final String externalErrorCode;

    public WMAdapterError(int errorCode, String message) {
        this(errorCode, message, "");
    }

    public WMAdapterError(int errorCode, String message, String externalErrorCode) {
        this.errorCode = errorCode;
        this.message = message;
        // Null becomes empty, so toString and callers never see a null network code.
        this.externalErrorCode = externalErrorCode != null ? externalErrorCode : "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getExternalErrorCode() {
        return externalErrorCode;
    }

    @Override
    public String toString() {
        // A null message becomes empty, and its double quotes become single quotes: code 5 with
        // message no "fill" gives {"code":5,"message":"no 'fill'","external_code":""}.
        return "{\"code\":" + errorCode + ",\"message\":\"" + (message != null ? message.replace("\"", "'") : "")
                + "\",\"external_code\":\"" + externalErrorCode + "\"}";
    }
}

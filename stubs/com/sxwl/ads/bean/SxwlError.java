/*
 * Stand-in for the error bean of the Sxwl ad SDK (an ad service that can't be
 * had here): a code and a message.
 */
package com.sxwl.ads.bean;

public class SxwlError {
    public static final int CODE_NO_PLACEMENT = 1001;
    public static final int CODE_NOT_READY = 1002;
    public static final int CODE_NO_CONTAINER = 1003;
    public static final int CODE_ACTIVITY_UNAVAILABLE = 1004;

    public int code;
    public String msg;

    public SxwlError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}

package com.velrilio.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes prices for the price macros of win and lose URLs.
 */
public class EncodeUtil {

    /**
     * The price as URL-safe Base64 without padding; "" for a null price.
     */
    public static String getEncodePrice(String price) {
        if (price == null) {
            return "";
        }
        // No padding or line breaks keeps the value fit for a query. For example, "10" becomes
        // "MTA".
        return Base64.encodeToString(price.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}

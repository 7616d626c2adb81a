// Replacement for the ad SDK's common library (com.czhj volley fork), which can't be had here:
// the response of an HTTP request, with its status code and body.
package com.czhj.volley;

import java.nio.charset.StandardCharsets;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data != null ? data : new byte[0];
    }

    public String bodyAsString() {
        return new String(data, StandardCharsets.UTF_8);
    }
}

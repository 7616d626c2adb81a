// Replacement for the ad SDK's common library (com.czhj volley fork), which can't be had here:
// the error of an HTTP request, carrying the response when the server answered.
package com.czhj.volley;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        super(response != null ? "HTTP " + response.statusCode : null);
        this.networkResponse = response;
    }

    public VolleyError(String message) {
        super(message);
        this.networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }
}

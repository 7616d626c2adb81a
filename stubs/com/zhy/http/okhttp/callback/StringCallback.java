/*
 * Replacement for StringCallback of the HTTP helper library the app was built
 * with: onError is called on failure, onResponse with the body of a successful
 * response; both on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}

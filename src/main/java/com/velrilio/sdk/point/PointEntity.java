/*
 * Collects a tracking point as string fields plus a separate options map, then serializes both
 * into one JSON object; the JSON is always logged, and when WMSdkConfig gives a point URL it is
 * also posted through HttpRequester on a submitted task.
 */
package com.velrilio.sdk.point;

import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.strategy.HttpRequester;
import com.velrilio.sdk.strategy.WMSdkConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tracking point: named string fields plus a free options map. commit() posts it as JSON to the
 * point URL of WMSdkConfig; without one it is only logged.
 */
public abstract class PointEntity {
    /**
     * Iteration follows insertion order, so category, ac_type and timestamp come first.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private Map<String, String> options = new HashMap<>();

    protected PointEntity(String category, String event) {
        put("category", category);
        put("ac_type", event);
        // The timestamp is taken when the point is built, not when it is committed.
        put("timestamp", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Sets a field; a null value removes it.
     */
    public void put(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void setLoad_id(String value) {
        put("load_id", value);
    }

    /**
     * Never null: a new point starts with an empty map.
     */
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Null becomes a fresh empty map, so getOptions and toJson never see null.
     */
    public void setOptions(Map<String, String> options) {
        this.options = options != null ? options : new HashMap<String, String>();
    }

    public String toJsonString(Object object) {
        return JSONSerializer.Serialize(object);
    }

    public JSONObject toJson() {
        // Options are nested under the "options" key; a failure there is swallowed and the point
        // goes out without them.
        JSONObject json = new JSONObject(fields);
        try {
            json.put("options", new JSONObject(options));
        } catch (Exception ignore) {
        }
        return json;
    }

    public void commit() {
        // The body is fixed here, so fields put after commit() do not reach the posted request.
        final String body = toJson().toString();
        WMLogUtil.d("point " + body);
        final String url = WMSdkConfig.sharedInstance().getPointUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpRequester.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed request is only logged; the point is not retried.
                    HttpRequester.request("POST", url, body, HttpRequester.DEFAULT_TIMEOUT);
                } catch (Exception e) {
                    WMLogUtil.d("point commit failed: " + e.getMessage());
                }
            }
        });
    }
}

// Replacement for the ad SDK's common library (com.czhj.sdk.common.track), which can't be had
// here: the macros (such as _EVENT_) replaced in a tracking URL before it is sent.
package com.czhj.sdk.common.track;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseMacroCommon {
    private final Map<String, String> macros = new LinkedHashMap<>();

    public void addMarcoKey(String key, String value) {
        if (key != null) {
            macros.put(key, value != null ? value : "");
        }
    }

    /**
     * Replaces every macro key found in the URL with its URL-encoded value.
     */
    public String macroProcess(String url) {
        if (url == null) {
            return null;
        }
        String result = url;
        for (Map.Entry<String, String> entry : macros.entrySet()) {
            if (result.contains(entry.getKey())) {
                String value;
                try {
                    value = URLEncoder.encode(entry.getValue(), "UTF-8");
                } catch (Exception e) {
                    value = entry.getValue();
                }
                result = result.replace(entry.getKey(), value);
            }
        }
        return result;
    }
}

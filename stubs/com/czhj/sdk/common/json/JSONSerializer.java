// Replacement for the ad SDK's common library (com.czhj.sdk.common.json), which can't be had
// here: serialises lists, maps and plain objects to a JSON string (through Gson).
package com.czhj.sdk.common.json;

import com.google.gson.Gson;

public class JSONSerializer {
    private static final Gson GSON = new Gson();

    public static String Serialize(Object object) {
        if (object == null) {
            return "";
        }
        return GSON.toJson(object);
    }
}

/*
 * Builds error points whose event is always "error", only through the WindError factory, which
 * adds category, sub-category, code and message.
 */
package com.velrilio.sdk.point;

/**
 * An SDK error point outside the ad flow points.
 */
public class PointEntityWMError extends PointEntity {

    private PointEntityWMError(String category, String subCategory) {
        super(category, "error");
        put("sub_category", subCategory);
    }

    public static PointEntityWMError WindError(String category, String subCategory, int errorCode, String message) {
        PointEntityWMError entity = new PointEntityWMError(category, subCategory);
        // The code is sent as its decimal string, e.g. -1 becomes "-1"; a null message leaves
        // error_message out.
        entity.put("error_code", String.valueOf(errorCode));
        entity.put("error_message", message);
        return entity;
    }

    public void setAdtype(String value) {
        put("adtype", value);
    }
}

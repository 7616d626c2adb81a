package com.velrilio.sdk.adcontrol;

import com.velrilio.sdk.models.WMFilter;

/**
 * Gives the controller the app's show-time filter; it is held weakly.
 */
public interface AdInteractListener {
    /**
     * The filter applied to each ready ad source before it is shown, or null for none.
     */
    WMFilter getFilter();
}

package com.velrilio.sdk.base;

import com.velrilio.sdk.WindMillError;

/**
 * Told the outcome of loads the SDK starts by itself (auto refresh).
 */
public interface AutoAdLoadListener {
    /**
     * Called with the placement whose automatic load succeeded.
     */
    void onAutoAdLoadSuccess(String placementId);

    /**
     * Called with the placement whose automatic load failed, and the reason.
     */
    void onAutoAdLoadFail(WindMillError error, String placementId);
}

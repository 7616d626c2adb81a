/*
 * Stand-in for the rewarded-video listener of the Sxwl ad SDK (an ad service
 * that can't be had here).
 */
package com.sxwl.ads.listener;

import com.sxwl.ads.SxwlAdRewardVerify;
import com.sxwl.ads.bean.SxwlError;

public interface SxwlSdkRewardListener {
    void onLoadError(SxwlError error, String placementId);

    void onLoadSuccess(String uniId);

    void onPlayStart();

    void onGetRewarded(String uniId, SxwlAdRewardVerify rewardVerify);

    void onPlayEnd();

    void onClosed();

    void onClicked();

    void onPlayError(SxwlError error, String placementId);
}

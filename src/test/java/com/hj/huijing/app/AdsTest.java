/*
 * Drives the page's ad calls through both bridge objects and checks the JSON that each named
 * callback receives. Code 1 means an ad loaded and showed, code 2 comes with a hjRewardVerify
 * object when a reward is earned, and code 0 comes with a non-empty msg when AppConfig has no
 * placement ID. Views are clicked by their text to skip the splash or close the reward video.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.jiahui.health.app.qwef.R;

import helper.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final PageHarness h = new PageHarness();

    @Test
    public void splashShowsInAdContainerAndSkipHidesIt() {
        h.android().loadSplash("onSplash");
        JsonObject result = h.lastCall("onSplash");
        assertEquals(1, result.get("code").getAsInt());
        assertEquals("加载成功并展现", result.get("msg").getAsString());
        ViewGroup adContainer = h.activity.findViewById(R.id.adContainer);
        // Visibility is checked on splashContainer, while the ad view is the single child of
        // adContainer. Skipping must both hide the container and remove that child.
        assertEquals(View.VISIBLE, h.activity.splashContainer.getVisibility());
        assertEquals(1, adContainer.getChildCount());

        PageHarness.click(adContainer, "跳过");
        assertEquals(View.GONE, h.activity.splashContainer.getVisibility());
        assertEquals(0, adContainer.getChildCount());
    }

    @Test
    public void rewardReportsPlayStartThenRewardForTheUser() {
        h.android().loadPlayRewardVideo("u42", "extra", "onReward");
        assertEquals(1, h.lastCall("onReward").get("code").getAsInt());

        // Closing the video is what produces the second callback, so lastCall now returns code 2
        // instead of the earlier 1.
        PageHarness.click(h.activity.findViewById(android.R.id.content), "关闭");
        JsonObject reward = h.lastCall("onReward");
        assertEquals(2, reward.get("code").getAsInt());
        assertEquals("奖励达成", reward.get("msg").getAsString());
        JsonObject verify = reward.getAsJsonObject("hjRewardVerify");
        assertEquals("u42", verify.get("userId").getAsString());
        assertEquals("extra", verify.get("extraData").getAsString());
        // Through the android bridge, trainsId must equal the verify object's uniId. The dysdk
        // bridge in the next test must leave trainsId out.
        assertEquals(verify.get("uniId").getAsString(), reward.get("trainsId").getAsString());
    }

    @Test
    public void legacyRewardHasNoTrainsId() {
        h.dysdk().loadPlayRewardVideo("u7", "", "onReward");
        assertEquals(1, h.lastCall("onReward").get("code").getAsInt());

        PageHarness.click(h.activity.findViewById(android.R.id.content), "关闭");
        JsonObject reward = h.lastCall("onReward");
        assertEquals(2, reward.get("code").getAsInt());
        assertEquals("u7", reward.getAsJsonObject("hjRewardVerify").get("userId").getAsString());
        assertFalse(reward.has("trainsId"));
    }

    @Test
    public void interstitialReportsPlayStart() {
        h.android().loadInteraction("onInter");
        assertEquals(1, h.lastCall("onInter").get("code").getAsInt());
    }

    @Test
    public void emptyPlacementIdsAnswerCodeZero() {
        // The placement IDs are static fields shared by every test, so they are saved here and
        // restored in finally even when an assertion fails.
        String splash = AppConfig.splashAdId, reward = AppConfig.rewardAdId, inter = AppConfig.interstitialAdId;
        AppConfig.splashAdId = AppConfig.rewardAdId = AppConfig.interstitialAdId = "";
        try {
            h.android().loadPlayRewardVideo("u1", "", "onReward");
            JsonObject result = h.lastCall("onReward");
            assertEquals(0, result.get("code").getAsInt());
            assertTrue(result.get("msg").getAsString().length() > 0);

            h.android().loadInteraction("onInter");
            assertEquals(0, h.lastCall("onInter").get("code").getAsInt());

            h.android().loadSplash("onSplash");
            assertEquals(0, h.lastCall("onSplash").get("code").getAsInt());
            // With no splash ID, the splash container must end up hidden.
            assertEquals(View.GONE, h.activity.splashContainer.getVisibility());
        } finally {
            AppConfig.splashAdId = splash;
            AppConfig.rewardAdId = reward;
            AppConfig.interstitialAdId = inter;
        }
    }
}

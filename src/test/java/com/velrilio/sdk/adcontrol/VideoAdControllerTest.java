/*
 * Runs VideoAdController through whole rewarded-video flows under Robolectric, with the strategy
 * built from ad-waterfall.json. The controller helper maps each load and play callback to a short
 * string in the inherited events list, so every test asserts the exact callback order. load builds
 * a controller, starts its load and idles. show waits for "loaded" before it shows. Server records
 * and tracking points let the tests check what reached the server as well as what reached the app.
 */
package com.velrilio.sdk.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.WMSdkConfig;

import adserver.StrategyServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdControllerTest extends AdTestSupport {

    @Override
    String waterfall() {
        return "/ad-waterfall.json";
    }

    @Test
    public void rewardedVideoLoadsShowsRewardsAndCloses() throws Exception {
        VideoAdController controller = load("rv_one");
        waitFor(() -> events.size() == 1);
        // The load succeeds once. Until showAd is called nothing else is reported.
        assertEquals(Arrays.asList("loaded"), events);

        // Passing null for the show parameters is allowed.
        controller.showAd(activity, null);
        idle();
        assertEquals("start rv-1", events.get(1));
        // Clicking the ad's text reports a click. Clicking the close word ends the video, grants
        // the reward and closes, in that order.
        click("视频广告");
        click("关闭");
        // The reward is sent to the server asynchronously, so the test waits for the /reward
        // request before checking the full sequence.
        waitFor(() -> server.records("/reward").size() == 1);
        assertEquals(Arrays.asList("loaded", "start rv-1", "click", "end", "reward true", "close"), events);

        List<StrategyServer.Record> records = server.records("/");
        // Exactly one show request and one reward request reach the server.
        assertEquals(2, records.size());
        // The loadId in the show body must come back in the reward body. This ties the reward to
        // the load that was shown.
        String loadId = new JSONObject(records.get(0).body).getString("loadId");
        assertTrue(records.get(0).path.startsWith("/show?loadId=" + loadId + "&appId=app-1"));
        assertTrue(records.get(1).path.startsWith("/reward?appId=app-1"));
        JSONObject reward = new JSONObject(records.get(1).body);
        assertEquals(loadId, reward.getString("loadId"));
        assertEquals("user-1", reward.getString("userId"));
        assertEquals("rv-1", reward.getString("thirdPlacementId"));

        // After destroy, showAd adds no callback, so the count stays at the six events above.
        controller.destroy(true);
        controller.showAd(activity, null);
        idle();
        assertEquals(6, events.size());
    }

    @Test
    public void rewardAfterTheNextLoadStartedStillReachesTheServer() {
        WMSdkConfig.sharedInstance().setPointUrl(server.url() + "/point");
        VideoAdController controller = load("rv_one");
        show(controller);
        // Waits for the server_show_response point so the show has finished before the reload
        // begins.
        waitFor(() -> points("server_show_response").size() == 1);
        controller.loadAd(new WindMillAdRequest(1, "rv_one", "user-1", null), false);
        click("关闭");
        waitFor(() -> server.records("/reward").size() == 1);
    }

    @Test
    public void unrewardedCallbackReachesTheAppAsNotRewarded() {
        VideoAdController controller = load("rv_one");
        show(controller);
        // Calls the reward hook directly with false on the only adapter and the winning strategy.
        // The app must receive it as a reward with isReward false.
        controller.adapterDidRewardAd(controller.getAdapterMap().values().iterator().next(), controller.winStrategy, false);
        idle();
        assertEquals(Arrays.asList("loaded", "start rv-1", "reward false"), events);
    }

    @Test
    public void waterfallFallsThroughFailedSourcesAndFailsWhenNoneFills() {
        // The first source of rv_demo does not fill, so the waterfall moves on and shows rv-300.
        show(load("rv_demo"));
        assertEquals(Arrays.asList("loaded", "start rv-300"), events);

        events.clear();
        load("rv_none");
        waitFor(() -> events.size() == 1);
        assertEquals("loadFail " + WindMillError.ERROR_AD_NO_FILL.getErrorCode(), events.get(0));
    }

    @Test
    public void higherClientBidWinsOverLowerBidAndFixedPrice() {
        // Among the sources of rv_bid, the bid of 80 beats both the lower bid and the fixed-price
        // source.
        show(load("rv_bid"));
        assertEquals(Arrays.asList("loaded", "start bid-80"), events);
    }

    @Test
    public void totalTimeoutReusesLoadedSourceOrElseTimesOut() {
        VideoAdController controller = load("rv_reuse");
        // A non-empty strategyMap shows the waterfall is running. No callback has arrived yet.
        waitFor(() -> !controller.strategyMap.isEmpty());
        assertEquals(0, events.size());
        // Moving the clock 3500 ms ends the load time. The source that already loaded, quick-50,
        // is then used.
        advance(3500);
        show(controller);
        assertEquals(Arrays.asList("loaded", "start quick-50"), events);

        events.clear();
        VideoAdController slow = load("rv_slow");
        waitFor(() -> !slow.getAdapterMap().isEmpty());
        // rv_slow has adapters created but nothing loaded when the time runs out, so the load
        // fails with the timeout code.
        advance(3500);
        waitFor(() -> events.size() == 1);
        assertEquals("loadFail " + WindMillError.ERROR_LOAD_AD_TIME_OUT.getErrorCode(), events.get(0));
    }

    @Test
    public void requestFiltersRejectWithTheirErrors() throws Exception {
        // An empty placement id is rejected with the empty-placement error.
        load("");
        // Clears the SDK's initialized flag and app id by reflection, so the next load fails as
        // not initialised. The init call afterwards restores them.
        Field init = WindMillAd.class.getDeclaredField("initialized");
        init.setAccessible(true);
        init.set(WindMillAd.sharedAds(), false);
        WindMillAd.mAppId = "";
        load("rv_one");
        WindMillAd.sharedAds().init(RuntimeEnvironment.getApplication(), "app-1");
        VideoAdController controller = controller("rv_one");
        // The second loadAd comes while the first is still in flight, so it fails as already
        // loading. The first one still succeeds.
        controller.loadAd(controller.request, false);
        controller.loadAd(controller.request, false);
        waitFor(() -> events.contains("loaded"));
        assertEquals(Arrays.asList("loadFail " + WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY.getErrorCode(),
                "loadFail " + WindMillError.ERROR_NOT_INIT.getErrorCode(),
                "loadFail " + WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode(), "loaded"), events);
    }

    @Test
    public void showBeforeReadyIsNotReady() {
        // Showing before any load gives a play error, not ready.
        controller("rv_one").showAd(activity, null);
        idle();
        assertEquals(Arrays.asList("playError " + WindMillError.ERROR_AD_NOT_READY.getErrorCode()), events);
    }

    @Test
    public void failingStrategyServerFailsTheLoad() {
        // With the server stopped, fetching the strategy fails and the load reports the request
        // error.
        server.stop();
        load("rv_one");
        waitFor(() -> events.size() == 1);
        assertEquals("loadFail " + WindMillError.ERROR_AD_REQUEST.getErrorCode(), events.get(0));
    }

    private VideoAdController controller(String placementId) {
        // The request always uses user-1. That userId is what the reward body is checked against.
        WindMillAdRequest request = new WindMillAdRequest(1, placementId, "user-1", null);
        return new VideoAdController(request, new VideoAdController.LoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                events.add("loaded");
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                events.add("loadFail " + error.getErrorCode());
            }
        }, new VideoAdController.VideoPlayListener() {
            @Override
            public void onVideoAdPlayStart(AdInfo adInfo, boolean isRealPlay) {
                events.add("start " + adInfo.getNetworkPlacementId());
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                events.add("end");
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                events.add("playError " + error.getErrorCode());
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                events.add("click");
            }

            @Override
            public void onVideoAdReward(AdInfo adInfo, WMRewardInfo info) {
                events.add("reward " + info.isReward());
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                events.add("close");
            }
        });
    }

    private VideoAdController load(String placementId) {
        VideoAdController controller = controller(placementId);
        controller.loadAd(controller.request, false);
        idle();
        return controller;
    }

    private void show(VideoAdController controller) {
        // Waits until the load succeeds before showing. Otherwise the show would fail as not
        // ready.
        waitFor(() -> events.contains("loaded"));
        controller.showAd(activity, null);
        idle();
    }
}

/*
 * Runs a full rewarded-video session as a runnable sample and prints every callback and every
 * server record. The server is started first so its strategy URL exists. The SDK is initialised
 * before that URL is set, and the load is started after that. The loaded flag, set by the load
 * callback, is the only signal the first wait checks. After that, tap finds views by their text
 * and clicks them, and waitFor pumps the SDK's worker looper and the main looper until each step
 * has happened. destroy and stop at the end release the controller and the server.
 */
package com.velrilio.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.adcontrol.VideoAdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.WMSdkConfig;

import adserver.StrategyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The ad SDK's example: initialises the SDK, points it at the stand-in strategy server serving
 * ad-waterfall.json, loads the rewarded video of placement "rv_demo" (a source without fill, then
 * one that fills), shows it, clicks it, closes it and prints each callback and what the server
 * received. Run with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdExample {
    /**
     * Set only by onVideoAdLoadSuccess. If the load fails it stays false and the first wait times
     * out after 10 seconds.
     */
    private boolean loaded;

    @Test
    public void run() throws Exception {
        // The waterfall file is read from the test resources on the classpath.
        StrategyServer server = StrategyServer.start(new File(getClass().getResource("/ad-waterfall.json").toURI()));
        WindMillAd.sharedAds().init(RuntimeEnvironment.getApplication(), "demo-app");
        WMSdkConfig.sharedInstance().setStrategyUrl(server.strategyUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        WindMillAdRequest request = new WindMillAdRequest(1, "rv_demo", "user-1", null);
        VideoAdController controller = new VideoAdController(request, new VideoAdController.LoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                System.out.println("onVideoAdLoadSuccess " + placementId);
                loaded = true;
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                System.out.println("onVideoAdLoadFail " + placementId + " " + error);
            }
        }, new VideoAdController.VideoPlayListener() {
            @Override
            public void onVideoAdPlayStart(AdInfo adInfo, boolean isRealPlay) {
                System.out.println("onVideoAdPlayStart " + adInfo);
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                System.out.println("onVideoAdPlayEnd");
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                System.out.println("onVideoAdPlayError " + error);
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                System.out.println("onVideoAdClicked");
            }

            @Override
            public void onVideoAdReward(AdInfo adInfo, WMRewardInfo info) {
                System.out.println("onVideoAdReward reward=" + info.isReward() + " transId=" + info.getTransId());
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                System.out.println("onVideoAdClosed");
            }
        });

        controller.loadAd(request, false);
        waitFor(() -> loaded);
        // Extra show parameters; scene_id is passed to showAd along with the activity.
        HashMap<String, String> params = new HashMap<>();
        params.put("scene_id", "demo-scene");
        controller.showAd(activity, params);
        // tap returns false until a view with that text exists, so the wait keeps pumping loopers
        // until the ad's view appears. The close tap is tried only after the ad has been clicked.
        waitFor(() -> tap(activity, "视频广告"));
        waitFor(() -> tap(activity, "关闭"));
        // The reward is sent after the close, so the records are printed only once a /reward
        // request has arrived.
        waitFor(() -> server.records("/reward").size() > 0);
        for (StrategyServer.Record record : server.records("/")) {
            System.out.println("server received " + record);
        }
        controller.destroy(true);
        server.stop();
    }

    /**
     * Clicks the first view under the activity's content view that shows the word. Returns whether
     * it found one.
     */
    private static boolean tap(Activity activity, String word) {
        View view = find(activity.findViewById(android.R.id.content), word);
        if (view != null) {
            view.performClick();
        }
        return view != null;
    }

    /**
     * Searches depth-first in pre-order and returns the first TextView whose text equals the word.
     * contentEquals compares the text itself, whatever CharSequence type it has. Returns null when
     * there is no match.
     */
    private static View find(View view, String word) {
        if (view instanceof TextView && word.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check in the loop condition ends the search at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the SDK's worker looper and the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because the loop sleeps for real between passes.
        long end = System.currentTimeMillis() + 10000;
        // A do-while pumps both loopers at least once before the condition is first checked.
        do {
            // The worker looper is idled before the main looper, so anything it posts to the main
            // thread runs in the same pass.
            shadowOf(WindMillAd.sharedAds().getTobidHandlerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // The deadline is checked before the condition. A condition first met after 10 seconds
            // still fails.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives real threads, such as the server's, time to make progress
            // between passes.
            Thread.sleep(10);
        } while (!condition.getAsBoolean());
        // Runs any main-thread callbacks queued by the step that met the condition before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Base for the ad controller tests. Before each test it starts the strategy server on the
 * subclass's waterfall file, initialises the SDK and points it at that server, then builds a plain
 * activity. Helpers read the points the server received, click views by their text, and drive the
 * SDK's handler looper and the main looper, either once, with the clock moved on, or until a
 * condition holds.
 */
package com.velrilio.sdk.adcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.strategy.WMSdkConfig;

import adserver.StrategyServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** An initialised SDK pointed at the stand-in strategy server, an activity, and the loopers to run. */
abstract class AdTestSupport {
    /**
     * Copy-on-write, so assertions that iterate it do not throw if a callback appends at the same
     * moment.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    StrategyServer server;
    Activity activity;

    /** The waterfall file in the test resources that the server answers from. */
    abstract String waterfall();

    @Before
    public void setUp() throws Exception {
        // The path starts with "/", so the resource is looked up from the classpath root.
        server = StrategyServer.start(new File(getClass().getResource(waterfall()).toURI()));
        WindMillAd.sharedAds().init(RuntimeEnvironment.getApplication(), "app-1");
        WMSdkConfig.sharedInstance().setStrategyUrl(server.strategyUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The shared config is reset before the server stops, so a later test does not post points
        // to it.
        WMSdkConfig.sharedInstance().setPointUrl("");
        server.stop();
    }

    /** The points of the given event that the server received (when the point URL is pointed at it). */
    List<JSONObject> points(String event) {
        List<JSONObject> found = new ArrayList<>();
        // Bodies that are not JSON are skipped, and ac_type selects the event.
        for (StrategyServer.Record record : server.records("/point")) {
            try {
                JSONObject point = new JSONObject(record.body);
                if (event.equals(point.optString("ac_type"))) {
                    found.add(point);
                }
            } catch (JSONException ignore) {
            }
        }
        return found;
    }

    ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    void click(String word) {
        View view = find(content(), word);
        assertTrue("no view showing " + word, view != null);
        view.performClick();
        idle();
    }

    /**
     * Depth-first in child order, the root itself first, returning the first TextView whose text
     * equals word.
     */
    private static View find(View view, String word) {
        if (view instanceof TextView && word.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The SDK looper is drained first, so work it posts to the main looper runs in the same call.
     */
    static void idle() {
        shadowOf(WindMillAd.sharedAds().getTobidHandlerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms, running delayed tasks that fall due, then
     * drains both loopers.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /**
     * Polls against wall-clock time, up to 10 s at 10 ms steps, so work done off the loopers, such
     * as server answers, can arrive.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // Runs whatever the satisfying event posted before the caller continues.
        idle();
    }
}

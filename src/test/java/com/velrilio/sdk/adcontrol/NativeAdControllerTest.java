/*
 * Loads native ads through NativeAdController under Robolectric and checks the callbacks, the
 * returned ads, the tracking points and the release. The load helper's listener records each ad
 * list in handedOut and writes one short string per callback into the inherited events list. Tests
 * compare those strings in exact order. Each test calls load first and then waits, because the
 * adapter's fill arrives only after a delay the strategy sets.
 */
package com.velrilio.sdk.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.WMSdkConfig;

import adnetwork.PlaceholderNativeAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NativeAdControllerTest extends AdTestSupport {
    /**
     * Gets every list passed to onVideoAdLoadSuccess, so the test can check that getNativeAdList
     * returns the same ads in the same order.
     */
    private final List<WMNativeAdData> handedOut = new CopyOnWriteArrayList<>();

    @Override
    String waterfall() {
        return "/native-waterfall.json";
    }

    @Before
    public void sendPoints() {
        WMSdkConfig.sharedInstance().setPointUrl(server.url() + "/point");
    }

    @Test
    public void nativeAdLoadsIsHandedOutShownClickedAndReleased() throws Exception {
        NativeAdController controller = load("native_demo");
        waitFor(() -> events.size() == 1);
        // One load callback carrying two ads.
        assertEquals(Arrays.asList("loaded 2"), events);
        List<WMNativeAdData> ads = controller.getNativeAdList();
        assertEquals(handedOut, ads);
        WMNativeAdData ad = ads.get(0);
        assertEquals("今日推荐", ad.getTitle());
        assertEquals("一条原生广告", ad.getDesc());
        // The adapter builds the address as "placeholder:" plus the source's placement id plus "/"
        // plus the ad's index, so the first ad from source nt-300 gives "placeholder:nt-300/0".
        assertEquals("placeholder:nt-300/0", ad.getImageUrl());

        // render adds the ad to the content container and reports its show. After idle the
        // listener has logged "first play".
        View view = ((PlaceholderNativeAdapter.PlaceholderNativeAd) ad).render(content());
        idle();
        assertEquals(Arrays.asList("loaded 2", "first play"), events);
        // The click reports both a click and a landing-page open, which produce the click and
        // landing_page_show points.
        view.performClick();
        idle();
        List<String> shown = Arrays.asList("start", "click", "landing_page_show");
        waitFor(() -> shown.stream().allMatch(event -> points(event).size() == 1));
        // Every point of this ad must carry the ad object's hash code as offer_id.
        String offerId = String.valueOf(ad.hashCode());
        for (String event : shown) {
            JSONObject point = points(event).get(0);
            assertEquals(event, offerId, point.getString("offer_id"));
            assertEquals(event, "nt-300", point.getString("aggr_placement_id"));
        }

        // Releasing destroys every adapter, and the adapter's destroyAd detaches each view it
        // rendered. That is why the view ends with no parent.
        controller.releaseAll(true);
        assertTrue(controller.getAdapterMap().isEmpty());
        assertNull(view.getParent());
    }

    @Test
    public void placementWhoseOnlySourceHasNoFillFailsTheLoad() {
        // The only source of native_none does not fill, so the load fails with the no-fill code
        // and no ad list is kept.
        NativeAdController controller = load("native_none");
        waitFor(() -> events.size() == 1);
        assertEquals(Arrays.asList("loadFail " + WindMillError.ERROR_AD_NO_FILL.getErrorCode()), events);
        assertNull(controller.getNativeAdList());
    }

    private NativeAdController load(String placementId) {
        WindMillAdRequest request = new WindMillAdRequest(5, placementId, "user-1", null);
        NativeAdController controller = new NativeAdController(request, new NativeAdController.NativeAdListener() {
            @Override
            public void onVideoAdLoadSuccess(List<WMNativeAdData> list, String placementId) {
                handedOut.addAll(list);
                events.add("loaded " + list.size());
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                events.add("loadFail " + error.getErrorCode());
            }

            @Override
            public void onNativeAdFirstPlay() {
                events.add("first play");
            }
        });
        // idle runs the work that is queued right away. Callers still wait for events, because the
        // fill is posted with a delay.
        controller.loadAd(request, false);
        idle();
        return controller;
    }
}

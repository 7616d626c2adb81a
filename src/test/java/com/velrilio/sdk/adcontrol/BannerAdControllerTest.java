/*
 * Tests BannerAdController with a banner waterfall and points posted to the server. Each load
 * records listener callbacks as text in events and collects the handed-out views. The tests check
 * load, show, click and close, auto-refresh every 30 s while the visibility listener allows it,
 * resume on becoming visible again, destroy, and no-fill failure. Each test attaches or swaps
 * views in the activity's content itself, and show is reported once a view is there.
 */
package com.velrilio.sdk.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.strategy.WMSdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BannerAdControllerTest extends AdTestSupport {
    /**
     * Views from load and from each refresh, in the order handed out.
     */
    private final List<View> views = new CopyOnWriteArrayList<>();
    /**
     * Answer of the visibility listener's isCanRefresh, switched by the refresh test.
     */
    private boolean canRefresh = true;

    @Override
    String waterfall() {
        return "/banner-waterfall.json";
    }

    @Before
    public void sendPoints() {
        // Sent to this server so points("ad_show") and points("ad_hide") can be read.
        WMSdkConfig.sharedInstance().setPointUrl(server.url() + "/point");
    }

    @Test
    public void bannerLoadsHandsOutItsViewAndReportsShowClickAndClose() {
        load("bn_two");
        waitFor(() -> events.size() == 1);
        assertEquals(Arrays.asList("loaded bn_two"), events);

        // Shown is reported only after the view is attached.
        content().addView(views.get(0));
        idle();
        click("横幅广告");
        click("关闭");
        assertEquals(Arrays.asList("loaded bn_two", "shown bn-300", "click bn-300", "close bn-300"), events);
        // Closing detaches the banner view from its parent.
        assertNull(views.get(0).getParent());
    }

    @Test
    public void autoRefreshGivesNewViewsWhileAllowedAndDestroyEndsIt() throws Exception {
        BannerAdController controller = load("bn_two");
        waitFor(() -> events.size() == 1);
        content().addView(views.get(0));
        // At 29 s the controller is still ready; the extra 1000 ms below reaches 30 s and triggers
        // the refresh.
        advance(29000);
        assertEquals(AdStatus.AdStatusReady, controller.adStatus);
        advance(1000);
        waitFor(() -> views.size() == 2);
        assertNotSame(views.get(0), views.get(1));
        // Replacing the old view with the new one produces the next shown event.
        swap(views.get(0), views.get(1));

        // Off screen the refresh waits until the view is reported visible again.
        canRefresh = false;
        // With refresh disallowed and the view reported hidden, a full 30 s passes with no
        // refresh.
        controller.onVisibilityChanged(false, views.get(1));
        advance(30000);
        assertEquals(AdStatus.AdStatusReady, controller.adStatus);
        canRefresh = true;
        // Becoming visible again refreshes without waiting for another interval.
        controller.onVisibilityChanged(true, views.get(1));
        waitFor(() -> views.size() == 3);
        swap(views.get(1), views.get(2));
        assertEquals(Arrays.asList("loaded bn_two", "shown bn-300", "refreshed bn-300", "shown bn-300",
                "refreshed bn-300", "shown bn-300"), events);
        // The server must get one show point and one hide point, the hide point carrying the
        // placement that was replaced.
        waitFor(() -> points("ad_show").size() == 1 && points("ad_hide").size() == 1);
        assertEquals("bn-300", points("ad_hide").get(0).getString("aggr_placement_id"));

        // Destroy detaches the current banner.
        controller.destroy(true);
        idle();
        assertNull(views.get(2).getParent());
    }

    @Test
    public void placementWithoutFillFailsWithNoFill() {
        load("bn_none");
        waitFor(() -> events.size() == 1);
        // A placement with no fill fails with the SDK's no-fill code and hands out no view.
        assertEquals(Arrays.asList("loadError " + WindMillError.ERROR_AD_NO_FILL.getErrorCode() + " bn_none"), events);
        assertTrue(views.isEmpty());
    }

    /**
     * Builds the request (7, the placement, "user-1", null), wires listeners that write to events
     * and views, loads, and drains the loopers once.
     */
    private BannerAdController load(String placementId) {
        WindMillAdRequest request = new WindMillAdRequest(7, placementId, "user-1", null);
        BannerAdController controller = new BannerAdController(activity, request, new BannerAdController.BannerAdListener() {
            @Override
            public void onAdLoadSuccess(View view, String placementId) {
                views.add(view);
                events.add("loaded " + placementId);
            }

            @Override
            public void onAdAutoRefreshed(AdInfo adInfo, View view) {
                views.add(view);
                events.add("refreshed " + adInfo.getNetworkPlacementId());
            }

            @Override
            public void onAdShown(AdInfo adInfo) {
                events.add("shown " + adInfo.getNetworkPlacementId());
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                events.add("click " + adInfo.getNetworkPlacementId());
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                events.add("close " + adInfo.getNetworkPlacementId());
            }

            @Override
            public void onAdLoadError(WindMillError error, String placementId) {
                events.add("loadError " + error.getErrorCode() + " " + placementId);
            }

            @Override
            public void onAdAutoRefreshFail(WindMillError error, String placementId) {
                // Recorded with its code only, so any refresh failure would break the exact event
                // lists above.
                events.add("refreshFail " + error.getErrorCode());
            }
        }, new BannerAdController.VisibilityListener() {
            @Override
            public void checkVisibleStart() {
            }

            @Override
            public boolean isCanRefresh() {
                return canRefresh;
            }
        });
        controller.loadAd(request);
        idle();
        return controller;
    }

    /**
     * Removes the old banner and adds the new one, as a page would on refresh.
     */
    private void swap(View old, View banner) {
        content().removeView(old);
        content().addView(banner);
        idle();
    }
}

/*
 * Stand-in for the splash ad of the Sxwl ad SDK (an ad service that can't be
 * had here). It "loads" on the main looper and shows a plain placeholder in the
 * given container: a solid-colour view with a "跳过" word. Clicking the view
 * reports a click; the skip word (or, unless auto-hide is disabled, a timer)
 * removes it and reports the close.
 */
package com.sxwl.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sxwl.ads.bean.SxwlError;
import com.sxwl.ads.listener.SxwlSdkSplashListener;
import com.sxwl.ads.req.SxwlSplashRequest;

public class SxwlSplash {
    private static final String TAG = "SxwlSplash";
    private static final int AD_COLOR = 0xFF3F51B5;
    private static final String SKIP_WORD = "跳过";
    private static final long AUTO_HIDE_DELAY_MS = 5000;

    private final Activity activity;
    private final SxwlSplashRequest request;
    private final SxwlSdkSplashListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };
    private View adView;

    public SxwlSplash(Activity activity, SxwlSplashRequest request, SxwlSdkSplashListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public void loadAndShow(final ViewGroup container) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadAndShowNow(container);
            }
        });
    }

    private void loadAndShowNow(ViewGroup container) {
        String placementId = request != null ? request.getPlacementId() : null;
        String uniId = PlaceholderAd.load(TAG, placementId);
        if (uniId == null) {
            listener.onLoadError(PlaceholderAd.noPlacement(), placementId);
            return;
        }
        listener.onLoadSuccess(uniId);

        if (container == null) {
            listener.onShowError(new SxwlError(SxwlError.CODE_NO_CONTAINER, "ad container is null"), placementId);
            return;
        }
        if (!PlaceholderAd.isUsable(activity)) {
            listener.onShowError(new SxwlError(SxwlError.CODE_ACTIVITY_UNAVAILABLE, "activity is not available"),
                    placementId);
            return;
        }
        if (adView != null) {
            mainHandler.removeCallbacks(autoHide);
            PlaceholderAd.removeFromParent(adView);
        }
        adView = PlaceholderAd.create(container.getContext(), AD_COLOR, SKIP_WORD,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClicked();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
        container.addView(adView, PlaceholderAd.fullSize());
        listener.onShow();
        if (!request.isDisableAutoHideAd()) {
            mainHandler.postDelayed(autoHide, AUTO_HIDE_DELAY_MS);
        }
    }

    private void close() {
        if (adView == null) {
            return;
        }
        mainHandler.removeCallbacks(autoHide);
        PlaceholderAd.removeFromParent(adView);
        adView = null;
        Log.i(TAG, "closed");
        listener.onClosed();
    }
}

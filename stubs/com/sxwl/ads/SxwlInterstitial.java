/*
 * Stand-in for the interstitial ad of the Sxwl ad SDK (an ad service that can't
 * be had here). Loading happens on the main looper and needs only a placement
 * id; showing puts a plain full-screen placeholder over the activity's content:
 * a solid-colour view with a "关闭" word. Clicking the view reports a click; the
 * close word reports the play end, removes the view and reports the close.
 */
package com.sxwl.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sxwl.ads.bean.SxwlError;
import com.sxwl.ads.listener.SxwlSdkInterstitialListener;
import com.sxwl.ads.req.SxwlInterstitialRequest;

import java.util.HashMap;

public class SxwlInterstitial {
    private static final String TAG = "SxwlInterstitial";
    private static final int AD_COLOR = 0xFF00897B;

    private final Activity activity;
    private final SxwlInterstitialRequest request;
    private final SxwlSdkInterstitialListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private View adView;

    public SxwlInterstitial(Activity activity, SxwlInterstitialRequest request,
                            SxwlSdkInterstitialListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public void loadInterstitialAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String placementId = getPlacementId();
                String uniId = PlaceholderAd.load(TAG, placementId);
                if (uniId == null) {
                    listener.onLoadError(PlaceholderAd.noPlacement(), placementId);
                    return;
                }
                ready = true;
                listener.onLoadSuccess(uniId);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(final HashMap<String, String> options) {
        PlaceholderAd.runOnMain(mainHandler, new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        });
    }

    private void showNow() {
        ViewGroup content = PlaceholderAd.contentOf(activity);
        SxwlError error = PlaceholderAd.showError(ready, content);
        if (error != null) {
            listener.onPlayError(error, getPlacementId());
            return;
        }
        ready = false;
        adView = PlaceholderAd.create(activity, AD_COLOR, PlaceholderAd.CLOSE_WORD,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClicked();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close(v);
                    }
                });
        content.addView(adView, PlaceholderAd.fullSize());
        Log.i(TAG, "play start");
        listener.onPlayStart();
    }

    private void close(View view) {
        if (view != adView) {
            return;
        }
        adView = null;
        listener.onPlayEnd();
        PlaceholderAd.removeFromParent(view);
        Log.i(TAG, "closed");
        listener.onClosed();
    }

    private String getPlacementId() {
        return request != null ? request.getPlacementId() : null;
    }
}

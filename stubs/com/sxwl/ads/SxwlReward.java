/*
 * Stand-in for the rewarded video of the Sxwl ad SDK (an ad service that can't
 * be had here). Loading happens on the main looper and needs only a placement
 * id; showing puts a plain full-screen placeholder over the activity's content:
 * a solid-colour view with a "关闭" word. Clicking the view reports a click; the
 * close word ends the play: reward, play end, then the view goes and the close
 * is reported.
 */
package com.sxwl.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sxwl.ads.bean.SxwlError;
import com.sxwl.ads.listener.SxwlSdkRewardListener;
import com.sxwl.ads.req.SxwlRewardRequest;

import java.util.HashMap;
import java.util.Map;

public class SxwlReward {
    private static final String TAG = "SxwlReward";
    private static final int AD_COLOR = 0xFFE65100;

    private final Activity activity;
    private final SxwlRewardRequest request;
    private final SxwlSdkRewardListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile String uniId;
    private View adView;

    public SxwlReward(Activity activity, SxwlRewardRequest request, SxwlSdkRewardListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public void loadRewardAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String placementId = getPlacementId();
                uniId = PlaceholderAd.load(TAG, placementId);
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
                showNow(options);
            }
        });
    }

    private void showNow(HashMap<String, String> options) {
        ViewGroup content = PlaceholderAd.contentOf(activity);
        SxwlError error = PlaceholderAd.showError(ready, content);
        if (error != null) {
            listener.onPlayError(error, getPlacementId());
            return;
        }
        ready = false;
        final String shownUniId = uniId;
        final Map<String, String> showOptions = options != null ? options : request.getOptions();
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
                        finishPlay(v, shownUniId, showOptions);
                    }
                });
        content.addView(adView, PlaceholderAd.fullSize());
        Log.i(TAG, "play start uniId=" + shownUniId);
        listener.onPlayStart();
    }

    private void finishPlay(View view, String shownUniId, Map<String, String> options) {
        if (view != adView) {
            return;
        }
        adView = null;
        String userId = request.getUserId();
        if (TextUtils.isEmpty(userId) && options != null) {
            userId = options.get("userId");
        }
        String extraData = options != null ? options.get("extraData") : null;
        SxwlAdRewardVerify verify = new SxwlAdRewardVerify(shownUniId, getPlacementId(), userId, extraData,
                options, true);
        Log.i(TAG, "rewarded uniId=" + shownUniId);
        listener.onGetRewarded(shownUniId, verify);
        listener.onPlayEnd();
        PlaceholderAd.removeFromParent(view);
        listener.onClosed();
    }

    private String getPlacementId() {
        return request != null ? request.getPlacementId() : null;
    }
}

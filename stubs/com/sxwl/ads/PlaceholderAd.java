/*
 * Part of the stand-in for the Sxwl ad SDK (an ad service that can't be had
 * here): the plain placeholder every ad shows, a solid-colour view with an
 * "广告" label and a close word, plus the load, show and main-thread checks the
 * ad types share.
 */
package com.sxwl.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sxwl.ads.bean.SxwlError;

import java.util.UUID;

final class PlaceholderAd {
    static final String LABEL = "广告";
    static final String CLOSE_WORD = "关闭";

    private PlaceholderAd() {
    }

    /**
     * The placeholder; onClose gets the placeholder itself.
     */
    static FrameLayout create(Context context, int color, String closeWord,
                              View.OnClickListener onAdClick, final View.OnClickListener onClose) {
        float density = context.getResources().getDisplayMetrics().density;

        final FrameLayout adView = new FrameLayout(context);
        adView.setBackgroundColor(color);
        adView.setClickable(true);
        adView.setOnClickListener(onAdClick);

        TextView label = new TextView(context);
        label.setText(LABEL);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        adView.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView close = new TextView(context);
        close.setText(closeWord);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        close.setBackgroundColor(0x66000000);
        int padH = (int) (12 * density);
        int padV = (int) (6 * density);
        close.setPadding(padH, padV, padH, padV);
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose.onClick(adView);
            }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        int margin = (int) (16 * density);
        closeParams.setMargins(margin, margin * 2, margin, margin);
        adView.addView(close, closeParams);
        return adView;
    }

    static ViewGroup.LayoutParams fullSize() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    static boolean isUsable(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    /**
     * The uniId of a newly loaded ad, or null when the placement id is empty.
     */
    static String load(String tag, String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            Log.w(tag, "load failed: placement id is empty");
            return null;
        }
        String uniId = UUID.randomUUID().toString();
        Log.i(tag, "loaded " + placementId + " uniId=" + uniId);
        return uniId;
    }

    static SxwlError noPlacement() {
        return new SxwlError(SxwlError.CODE_NO_PLACEMENT, "placement id is empty");
    }

    /**
     * The activity's content, where a full-screen ad goes; null when the activity can't show one.
     */
    static ViewGroup contentOf(Activity activity) {
        return isUsable(activity) ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
    }

    /**
     * Why a full-screen ad can't be shown in content, or null when it can.
     */
    static SxwlError showError(boolean ready, ViewGroup content) {
        if (!ready) {
            return new SxwlError(SxwlError.CODE_NOT_READY, "ad not ready");
        }
        if (content == null) {
            return new SxwlError(SxwlError.CODE_ACTIVITY_UNAVAILABLE, "activity is not available");
        }
        return null;
    }

    static void runOnMain(Handler handler, Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}

/*
 * Part of the stand-in for the Sxwl ad SDK (an ad service that can't be had
 * here): the plain placeholder every ad shows, a solid-colour view with an
 * "广告" label and a close word, plus the main-thread and activity checks the
 * ad types share.
 */
package com.sxwl.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

final class PlaceholderAd {
    static final String LABEL = "广告";

    private PlaceholderAd() {
    }

    static FrameLayout create(Context context, int color, String closeWord,
                              View.OnClickListener onAdClick, View.OnClickListener onClose) {
        float density = context.getResources().getDisplayMetrics().density;

        FrameLayout adView = new FrameLayout(context);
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
        close.setOnClickListener(onClose);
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

    static void runOnMain(Handler handler, Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}

// Stand-in for an ad network behind the ad SDK (an ad service that can't be had here): its rewarded
// and interstitial video adapter. It fills, fails, bids and shows from what the strategy says, and
// calls the controller back as a real network's adapter would.
package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMCustomVideoAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.Map;
import java.util.UUID;

/**
 * Reads the source's "unitId", its price ("ecpm", or "price" in "extra") and, in "extra", "fill"
 * (false, or a unit id starting with "nofill", gives no fill) and "delay" (ms before the answer).
 * Showing lays a solid placeholder with the words "视频广告" and "关闭" over the activity: a click
 * on it is an ad click, and the close word ends the play with play end, reward and close.
 */
public class PlaceholderVideoAdapter extends WMCustomVideoAdapter {
    public static final String LABEL = "视频广告";
    public static final String CLOSE_WORD = "关闭";

    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable pendingLoad;
    private View adView;

    @Override
    protected boolean initNetwork(Context context, AdStrategy strategy) {
        WMLogUtil.i("placeholder network init, app id " + strategy.getAppId());
        return true;
    }

    @Override
    protected void loadAd(Activity activity, WindMillAdRequest request, final AdStrategy strategy, final boolean isBidding) {
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                if (!fills(strategy)) {
                    callLoadFail(noFill(strategy));
                    return;
                }
                rewardExtraOption.put("trans_id", UUID.randomUUID().toString());
                callLoadSuccess();
                if (isBidding) {
                    callLoadBiddingSuccess(price(strategy));
                }
            }
        };
        main.postDelayed(pendingLoad, delay(strategy));
    }

    @Override
    protected void showAd(Activity activity, AdStrategy strategy) {
        ViewGroup content = activity != null ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
        if (content == null) {
            callPlayFail(new WMAdapterError(WindMillError.ERROR_AD_PLAY.getErrorCode(), "no activity to show in"));
            return;
        }
        FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(0xFF1565C0);
        View.OnClickListener adClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVideoAdClick();
            }
        };
        view.setOnClickListener(adClick);
        TextView label = word(activity, LABEL);
        label.setOnClickListener(adClick);
        view.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView close = word(activity, CLOSE_WORD);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView();
                callVideoAdPlayComplete();
                callVideoAdReward(true);
                callVideoAdClosed();
            }
        });
        view.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adView = view;
        callVideoAdShow();
    }

    @Override
    protected void destroyAd() {
        if (pendingLoad != null) {
            main.removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
        removeView();
    }

    private void removeView() {
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }

    // The reading of the strategy is shared with PlaceholderBannerAdapter and
    // PlaceholderNativeAdapter, the words with PlaceholderBannerAdapter.
    static boolean fills(AdStrategy strategy) {
        return !Boolean.FALSE.equals(strategy.getExtraInfo().get("fill")) && !strategy.getPlacementId().startsWith("nofill");
    }

    static WMAdapterError noFill(AdStrategy strategy) {
        return new WMAdapterError(WindMillError.ERROR_AD_NO_FILL.getErrorCode(), "no fill for unit " + strategy.getPlacementId(), "204");
    }

    static String price(AdStrategy strategy) {
        Map<String, Object> extra = strategy.getExtraInfo();
        return String.valueOf(extra.containsKey("price") ? extra.get("price") : strategy.getEcpm());
    }

    static long delay(AdStrategy strategy) {
        Object delay = strategy.getExtraInfo().get("delay");
        return delay instanceof Number ? ((Number) delay).longValue() : 0;
    }

    static TextView word(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(24, 24, 24, 24);
        return view;
    }
}

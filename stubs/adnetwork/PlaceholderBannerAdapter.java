// Stand-in for an ad network behind the ad SDK (an ad service that can't be had here): its banner
// adapter. It fills, fails and bids from what the strategy says, makes a plain banner view, and
// calls the controller back as a real network's adapter would.
package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * Reads the strategy as PlaceholderVideoAdapter does ("unitId", price, and "fill" and "delay" in
 * "extra"). Each fill makes a new view: a solid placeholder with the words "横幅广告" and "关闭".
 * The view reports its show once it is attached to a window, a click on it is an ad click, and the
 * close word takes it off the screen and reports the close.
 */
public class PlaceholderBannerAdapter extends WMCustomBannerAdapter {
    public static final String LABEL = "横幅广告";
    public static final String CLOSE_WORD = PlaceholderVideoAdapter.CLOSE_WORD;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable pendingLoad;

    @Override
    protected boolean initNetwork(Context context, AdStrategy strategy) {
        WMLogUtil.i("placeholder network init, app id " + strategy.getAppId());
        return true;
    }

    @Override
    protected void loadAd(final Activity activity, WindMillAdRequest request, final AdStrategy strategy, final boolean isBidding) {
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                if (!PlaceholderVideoAdapter.fills(strategy)) {
                    callLoadFail(PlaceholderVideoAdapter.noFill(strategy));
                    return;
                }
                callLoadSuccess(bannerView(activity != null ? activity : WindMillAd.sharedAds().getContext()));
                if (isBidding) {
                    callLoadBiddingSuccess(PlaceholderVideoAdapter.price(strategy));
                }
            }
        };
        main.postDelayed(pendingLoad, PlaceholderVideoAdapter.delay(strategy));
    }

    @Override
    protected void showAd(Activity activity, AdStrategy strategy) {
        // A banner shows when the app puts its view on screen.
    }

    @Override
    protected void destroyAd() {
        if (pendingLoad != null) {
            main.removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
        removeView(getBannerView());
    }

    private View bannerView(Context context) {
        final FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(0xFF2E7D32);
        View.OnClickListener adClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBannerAdClick();
            }
        };
        view.setOnClickListener(adClick);
        View label = PlaceholderVideoAdapter.word(context, LABEL);
        label.setOnClickListener(adClick);
        view.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        View close = PlaceholderVideoAdapter.word(context, CLOSE_WORD);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(view);
                callBannerAdClosed();
            }
        });
        view.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // One show for each view, however often the app moves it.
                v.removeOnAttachStateChangeListener(this);
                callBannerAdShow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }

    private static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

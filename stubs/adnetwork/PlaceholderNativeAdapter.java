// Stand-in for an ad network behind the ad SDK (an ad service that can't be had here): its native
// adapter. It fills, fails and bids from what the strategy says, makes plain native ad data, and
// calls the controller back as a real network's adapter would.
package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the source as PlaceholderVideoAdapter does ("unitId", price, "fill" and "delay") and, in
 * "extra", the ads' "title" and "desc" and their "count" (else the request's ad count). Each ad's
 * image is a solid-colour placeholder; render puts the ad into a container and reports it shown,
 * and a click on it reports the click and the landing page.
 */
public class PlaceholderNativeAdapter extends WMCustomNativeAdapter {
    public static final int IMAGE_COLOR = 0xFF2E7D32;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<View> views = new ArrayList<>();
    private Runnable pendingLoad;

    @Override
    protected boolean initNetwork(Context context, AdStrategy strategy) {
        WMLogUtil.i("placeholder native network init, app id " + strategy.getAppId());
        return true;
    }

    @Override
    protected void loadAd(Activity activity, WindMillAdRequest request, final AdStrategy strategy, final boolean isBidding) {
        final Map<String, Object> extra = strategy.getExtraInfo();
        final String title = extra.containsKey("title") ? String.valueOf(extra.get("title")) : "原生广告";
        final String desc = extra.containsKey("desc") ? String.valueOf(extra.get("desc")) : "";
        Object count = extra.get("count");
        final int adCount = count instanceof Number ? ((Number) count).intValue() : request.getAdCount();
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                if (!PlaceholderVideoAdapter.fills(strategy)) {
                    callLoadFail(PlaceholderVideoAdapter.noFill(strategy));
                    return;
                }
                List<WMNativeAdData> ads = new ArrayList<>();
                for (int i = 0; i < adCount; i++) {
                    ads.add(new PlaceholderNativeAd(title, desc, "placeholder:" + strategy.getPlacementId() + "/" + i));
                }
                callLoadSuccess(ads);
                if (isBidding) {
                    callLoadBiddingSuccess(PlaceholderVideoAdapter.price(strategy));
                }
            }
        };
        main.postDelayed(pendingLoad, PlaceholderVideoAdapter.delay(strategy));
    }

    /**
     * Native ads are shown by rendering their data, not through the adapter.
     */
    @Override
    protected void showAd(Activity activity, AdStrategy strategy) {
        callPlayFail(new WMAdapterError(WindMillError.ERROR_AD_PLAY.getErrorCode(), "native ads are shown with render"));
    }

    @Override
    protected void destroyAd() {
        if (pendingLoad != null) {
            main.removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
        for (View view : views) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        views.clear();
    }

    public class PlaceholderNativeAd extends WMNativeAdData {
        private final String title;
        private final String desc;
        private final String imageUrl;

        PlaceholderNativeAd(String title, String desc, String imageUrl) {
            this.title = title;
            this.desc = desc;
            this.imageUrl = imageUrl;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        /**
         * A "placeholder:" address; render draws it as a block of IMAGE_COLOR.
         */
        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public int getAdPatternType() {
            return 1;
        }

        @Override
        public AppInfo getAppInfo() {
            return null;
        }

        /**
         * Adds the ad (image, title, description) to the container and reports it shown; a click
         * on it is reported as a click that opens the landing page.
         */
        public View render(ViewGroup container) {
            Context context = container.getContext();
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            View image = new View(context);
            image.setBackgroundColor(IMAGE_COLOR);
            view.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
            view.addView(text(context, title));
            view.addView(text(context, desc));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callNativeAdClick(PlaceholderNativeAd.this);
                    callNativeAdShowLandingPage(PlaceholderNativeAd.this);
                }
            });
            container.addView(view);
            views.add(view);
            callNativeAdShow(this);
            return view;
        }
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        return view;
    }
}

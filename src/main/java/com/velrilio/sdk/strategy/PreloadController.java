package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.SystemClock;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.adcontrol.BaseAdController;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMAdBaseAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the preloads of one load: the sources loaded while the strategy stage runs, so their
 * results are already there when the waterfall reaches them. A preload that gives no result in
 * its channel timeout is failed through the controller's onLoadError.
 */
public class PreloadController {

    /**
     * What a controller tells about a preloaded source. While the strategy stage runs, results
     * come as onPreloadSuccess and onPreloadFail; afterwards the controller handles them itself and
     * only says onPreloadFinished.
     */
    public interface PreloadListener {
        void onPreloadSuccess(AdStrategy strategy, WMAdBaseAdapter adapter);

        void onPreloadFail(AdStrategy strategy, WMAdapterError error, String scene);

        void onPreloadFinished(AdStrategy strategy);
    }

    /**
     * Used when the source's loadTimeout is 0 or below.
     */
    private static final long DEFAULT_TIMEOUT = 15 * 1000;

    private final BaseAdController controller;
    private final Handler handler;
    private final Object token;
    /**
     * Shared with the StrategyManager of the same load. The key uses its format, name-placementId,
     * so a preload error replaces an earlier error for that source.
     */
    private final Map<String, WMAdapterError> errorMap;
    /**
     * Results may arrive on adapter threads while the timers run on the handler.
     */
    private final Map<AdStrategy, Runnable> timers = new ConcurrentHashMap<>();

    private final PreloadListener listener = new PreloadListener() {
        @Override
        public void onPreloadSuccess(AdStrategy strategy, WMAdBaseAdapter adapter) {
            strategy.setLoadSuccess(true);
            settle(strategy);
        }

        @Override
        public void onPreloadFail(AdStrategy strategy, WMAdapterError error, String scene) {
            strategy.setLoadFailed(true, error);
            if (error != null) {
                errorMap.put(strategy.getName() + "-" + strategy.getPlacementId(), error);
            }
            settle(strategy);
        }

        @Override
        public void onPreloadFinished(AdStrategy strategy) {
            // After the strategy stage the controller owns the result, so only the timer is
            // cancelled here and the flags are left as they are.
            cancelTimer(strategy);
        }
    };

    PreloadController(BaseAdController controller, Handler handler, Object token, Map<String, WMAdapterError> errorMap) {
        this.controller = controller;
        this.handler = handler;
        this.token = token;
        this.errorMap = errorMap;
    }

    public PreloadListener getListener() {
        return listener;
    }

    /**
     * Marks the source as in flight and arms its timeout; the caller then asks the controller to
     * load it.
     */
    void start(final AdStrategy strategy) {
        // A reused source is marked reuseLoading, any other preloading. settle clears both flags.
        if (strategy.isReuse()) {
            strategy.setReuseLoading(true);
        } else {
            strategy.setPreloading(true);
        }
        long timeout = strategy.getLoadTimeout() > 0 ? strategy.getLoadTimeout() : DEFAULT_TIMEOUT;
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                timers.remove(strategy);
                // Reports only when neither a success nor a failure was recorded. A result that
                // arrives in time removes this timer through settle.
                if (!strategy.isLoadSuccess() && !strategy.isLoadFailed()) {
                    WindMillError error = WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT;
                    // The timeout goes to the controller, not to the listener, so no load flag is
                    // set here.
                    controller.onLoadError(strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }
            }
        };
        timers.put(strategy, timer);
        // Without a handler, no timeout is armed, and the timer stays in the map until a result
        // removes it.
        if (handler != null) {
            // Posted with the load's token, so StrategyManager.finishLoading drops it together
            // with the load's other steps.
            handler.postAtTime(timer, token, SystemClock.uptimeMillis() + timeout);
        }
    }

    /**
     * A result arrived during the strategy stage: nothing is in flight any more, so the stored
     * result is replayed when the waterfall reaches the source.
     */
    private void settle(AdStrategy strategy) {
        strategy.setPreloading(false);
        strategy.setReuseLoading(false);
        cancelTimer(strategy);
    }

    private void cancelTimer(AdStrategy strategy) {
        Runnable timer = timers.remove(strategy);
        if (timer != null && handler != null) {
            // Removes only this runnable, and only the one posted under this token.
            handler.removeCallbacks(timer, token);
        }
    }
}

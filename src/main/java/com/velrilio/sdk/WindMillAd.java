package com.velrilio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;

/**
 * The SDK singleton. init records the application context and the app id; it also makes the
 * main-thread handler and starts the worker thread on whose looper the controllers run their
 * timers.
 */
public class WindMillAd {
    /** The app id given to init; empty while the SDK was never initialised. */
    public static String mAppId = "";

    /**
     * Created eagerly, so sharedAds never returns null.
     */
    private static final WindMillAd INSTANCE = new WindMillAd();

    private volatile Context context;
    private volatile boolean initialized;
    private volatile Handler handler;
    private HandlerThread workerThread;

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    /**
     * Initialises the SDK for the app. An empty app id leaves the SDK uninitialised, so every load
     * is rejected with ERROR_NOT_INIT.
     */
    public synchronized void init(Context context, String appId) {
        // Invalid arguments leave any earlier init in place.
        if (context == null || TextUtils.isEmpty(appId)) {
            WMLogUtil.e("WindMillAd init: context or app id is empty");
            return;
        }
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppId = appId;
        ClientMetadata.getInstance().initialize(this.context);
        // A repeated init keeps the first handler and worker thread and replaces only the context
        // and app id.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Started here so the worker looper exists before any controller asks for it.
        getTobidHandlerLooper();
        // Set last, so isInit turns true only after the context, handler and worker are ready.
        initialized = true;
        WMLogUtil.i("WindMillAd init: " + appId);
    }

    public boolean isInit() {
        return initialized;
    }

    /**
     * A channel needs initialising while no adapter of it has initialised its network SDK yet.
     * Such channels are initialised and loaded on a worker thread.
     */
    public boolean isNeedInit(int channelId) {
        return !WMCustomAdapterProxy.isChannelInitialized(channelId);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The main-thread handler, or null before init.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * The looper of the SDK's worker thread. The thread is started on first use.
     */
    public synchronized Looper getTobidHandlerLooper() {
        // Synchronized, so only one worker thread is ever started. getLooper waits until the
        // thread's looper exists.
        if (workerThread == null) {
            workerThread = new HandlerThread("sdk_handler");
            workerThread.start();
        }
        return workerThread.getLooper();
    }
}

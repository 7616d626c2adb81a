/*
 * Hosts a full-screen WebView that loads AppConfig.homeUrl and gives the page two JavaScript
 * bridges, JsBridge as "android" and LegacyJsBridge as "dysdk". Through them the page drives ads,
 * file and APK downloads, app launching, device identifiers, location, audio playback, status bar
 * colour and cache clearing. Results go back to the page as javascript: strings, mostly through
 * invokeJsFunction with a JSON argument, or through loadUrl on the WebView. onCreate wires
 * everything in a fixed order: views, permissions, two update checks, the WebView and its bridges,
 * the bound audio service, an audio broadcast receiver and a keyboard layout listener. Download
 * services report to a static listener that each bridge claims when it is built, and onDestroy
 * releases that listener only if it still belongs to this activity.
 */
package com.hj.huijing.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.allenliu.versionchecklib.callback.OnCancelListener;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hj.huijing.entity.ResponseEntity;
import com.hj.huijing.entity.UpdateEntity;
import com.hj.huijing.entity.VersionEntity;
import com.hj.huijing.service.AudioPlayService;
import com.hj.huijing.service.DownFileService;
import com.jiahui.health.app.qwef.R;
import com.sxwl.ads.SxwlAdRewardVerify;
import com.sxwl.ads.SxwlInterstitial;
import com.sxwl.ads.SxwlReward;
import com.sxwl.ads.SxwlSplash;
import com.sxwl.ads.bean.SxwlError;
import com.sxwl.ads.listener.SxwlSdkInterstitialListener;
import com.sxwl.ads.listener.SxwlSdkRewardListener;
import com.sxwl.ads.listener.SxwlSdkSplashListener;
import com.sxwl.ads.req.SxwlInterstitialRequest;
import com.sxwl.ads.req.SxwlRewardRequest;
import com.sxwl.ads.req.SxwlSplashRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import helper.AppConfig;
import helper.AppHelper;
import helper.AppManager;
import helper.AppWebChromeClient;
import helper.AppWebViewClient;
import helper.PermissionGroups;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.LegacyDownloadService;

import okhttp3.Call;
import okhttp3.MediaType;

import tools.DeviceInfoUtils;
import tools.DownloadTask;
import tools.FileDownloader;

/**
 * Bridge methods read the activity's fields directly. onCreate must therefore set appContext and
 * webView before any page script can call in.
 */
public class MainActivity extends AppCompatActivity {


    /**
     * Turns progress messages from FileDownloader, for downloads the page started, into calls to
     * the page's onProgress(url, current, total). The Handler is built without a Looper argument
     * during field initialisation, so it binds to the thread that creates the activity and can
     * call webView directly.
     */
    public final Handler downloadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only MSG_PROGRESS is handled. Nothing is sent once the activity is finishing or has
            // no WebView, and other message kinds fall through with no effect.
            if (msg.what == FileDownloader.MSG_PROGRESS && webView != null && !isFinishing()) {
                int current = msg.arg1;
                int total = msg.arg2;

                // Stays empty when msg.obj is null, so the page still gets a call with '' as its
                // first argument.
                String downloadUrl = "";

                // 检查msg.obj类型并相应处理
                if (msg.obj instanceof Map) {
                    // 如果obj是Map类型，获取downloadUrl
                    Map<?, ?> map = (Map<?, ?>) msg.obj;
                    // A Map obj is expected to hold the URL under the key downloadUrl. A missing
                    // key gives null, which String.format then prints as the text null.
                    downloadUrl = (String) map.get("downloadUrl");
                } else if (msg.obj != null) {
                    // 如果obj是字符串等其他类型，直接使用
                    downloadUrl = msg.obj.toString();
                }

                // 执行JS回调
                String jsCode = String.format("javascript:onProgress('%s',%d,%d)",
                        downloadUrl, current, total);
                webView.loadUrl(jsCode);
            }
            // Returning false lets the Handler's own handleMessage run too. That method is not
            // overridden here, so nothing further happens.
            return false;
        }
    });
    /**
     * Full-screen layer shown while a splash ad is requested. The splash listeners empty it and
     * hide it again on load error and on close.
     */
    public FrameLayout splashContainer;
    public WebView webView;
    public ProgressBar pageProgressBar;
    /**
     * Key that the download callbacks are matched against. CheckInstall stores its package name
     * here, and InstallAPP and downloadApkFile pass it to the download service. Progress and
     * errors are forwarded only for reports that carry this same key.
     */
    public String currentDownloadUrl;
    /**
     * Picks which page callbacks JsBridge's download listener uses: true after InstallAPP
     * (setProgress keyed by URL), false after downloadApkFile (the downloadApkFile…Listener
     * functions keyed by downloadId).
     */
    public boolean newProgressMode;
    /**
     * Id the page passed to downloadApkFile. It is echoed back in the old-style progress, finish
     * and error calls.
     */
    public int downloadId;
    /**
     * Mode the page passed to downloadApkFile. On the old-style completion path, only the value 1
     * goes on to install the downloaded APK.
     */
    public int downloadMode;
    /**
     * Set to the activity itself in onCreate. Bridge methods that need it return early while it is
     * null.
     */
    public Context appContext;
    /**
     * Pending file-chooser answers for the page, one for single and one for multiple selection.
     * onActivityResult answers whichever is set for request code 0 and then clears it.
     */
    public ValueCallback<Uri> uploadCallback;
    public ValueCallback<Uri[]> multiUploadCallback;
    /**
     * Overlay shown while the update-warning dialog from checkUpdateWarning is active. It is
     * hidden again when a non-forced update is cancelled.
     */
    public FrameLayout updateWarnContainer;
    /**
     * Bound to the main looper, so work posted from any calling thread runs on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the bound AudioPlayService connects. Each audio bridge method and the receiver
     * check it for null first, and do nothing or return a default state until then.
     */
    public AudioPlayService audioService;
    // 音频播放广播接收器
    public BroadcastReceiver audioReceiver;
    /**
     * Becomes true in onServiceConnected and false in onServiceDisconnected. onDestroy unbinds
     * only while it is true.
     */
    public boolean serviceBound = false;

    // 绑定服务
    public ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on this connection being used only to bind AudioPlayService, whose
            // binder is an AudioBinder.
            AudioPlayService.AudioBinder binder = (AudioPlayService.AudioBinder) service;
            audioService = binder.getService();
            serviceBound = true;
            Log.d("MainActivity", "音频服务已连接");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            Log.d("MainActivity", "音频服务已断开");
        }
    };
    /**
     * Computed by checkKeyboardVisibility. Pages read these values through getKeyboardState, and
     * sendKeyboardState also pushes them to the page.
     */
    public boolean keyboardOpen = false;
    public int keyboardHeight = 0;
    /**
     * Views of the custom update dialog are kept in fields so code outside showUpdateDialogOnUi,
     * such as the fake progress runnable, can still reach them after the dialog is built.
     */
    public Dialog updateDialog;
    public LinearLayout updateProgressLayout;
    public LinearLayout updateButtonsLayout;
    public ProgressBar updateProgressBar;
    public TextView updateProgressText;
    /**
     * URL of the build offered by the update dialog. It is passed to downloadFile when the update
     * button is pressed.
     */
    public String updateDownloadUrl;
    /**
     * Time in milliseconds when the update button was last pressed.
     */
    public long updateClickTime;
    /**
     * Once true, the fake progress runnable stops rescheduling itself. The update button sets it
     * back to false for each new attempt.
     */
    public boolean progressStopped = false;
    /**
     * Copied from the server's update entity in showUpdateDialogOnUi. A forced update cannot be
     * dismissed by back, outside touch or a cancel button.
     */
    public boolean forceUpdate = false;


    /**
     * <p>
     * 绑定音频服务
     */
    public final void bindAudioService() {
        // startService before bindService keeps the service alive after unbinding, so playback is
        // not tied only to the binding. onDestroy stops the service explicitly when the activity
        // is finishing.
        Intent intent = new Intent(this, AudioPlayService.class);
        startService(intent); // 确保服务运行
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    /**
     * <p>
     * 调用JS的回调函数
     */
    public final void invokeJsFunction(WebView webView, String functionName, String argument) {
        // Always posts, even from the main thread. evaluateJavascript therefore runs on the UI
        // thread, after the current callback has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An empty or null argument calls the function with no parameters. For
                // functionName cb this evaluates javascript:cb().
                if (TextUtils.isEmpty(argument)) {
                    webView.evaluateJavascript("javascript:" + functionName + "()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } else {
                    // The argument is pasted in as raw script text, so a JSON object string
                    // becomes an object literal: cb with {"code":1} evaluates
                    // javascript:cb({"code":1}). A plain text argument must already be quoted by
                    // the caller. The returned value is ignored.
                    webView.evaluateJavascript("javascript:" + functionName + "(" + argument + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            }
        });
    }

    /**
     * <p>
     * JS交互接口
     */
    public class JsBridge implements DownFileService.DownloadListener {

        /**
         * Cached ads reused across calls. A ready ad is shown directly; otherwise a new one is
         * created and loaded.
         */
        public SxwlReward rewardAd;
        public SxwlInterstitial interstitialAd;

        public JsBridge() {
            // Makes this bridge the single static listener of DownFileService, replacing any
            // earlier one, so download events reach the bridge built last. onDestroy clears the
            // listener only while it still points into this activity.
            DownFileService.listener = this;
        }

        /** The activity whose page this bridge answers. */
        public final MainActivity activity() {
            // Lets onDestroy compare the owner of the static listener with itself.
            return MainActivity.this;
        }

        /**
         * <p>
         * 判断颜色是深色还是浅色
         */
        public final boolean isLightColor(int color) {
            // 计算暗度
            double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            // Uses the weighted luma 0.299R + 0.587G + 0.114B, scaled to 0..1. White (255,255,255)
            // gives darkness 0 and counts as light. Pure red (255,0,0) gives 1 - 0.299 = 0.701 and
            // counts as dark. Grey 128 gives about 0.498, which is just light.
            return darkness < 0.5;
        }

        @JavascriptInterface
        public void Browser(String url) {
            // Returns silently until onCreate has set appContext.
            if (appContext == null) {
                return;
            }

            AppHelper.openInBrowser(appContext, url);
        }

        /**
         * 显示开屏广告
         */
        public final void showSplashAd(final String callback) {
            // 显示开屏容器
            splashContainer.setVisibility(View.VISIBLE);

            // Splash requests use AppConfig.splashAdId. The ad is loaded into the adContainer
            // view, and the outer container is cleared and hidden here, in onLoadError and
            // onClosed.
            SxwlSplashRequest splashRequest = new SxwlSplashRequest(AppConfig.splashAdId, null, null);
            splashRequest.setDisableAutoHideAd(true);
            // 请求广告
            new SxwlSplash(MainActivity.this, splashRequest, new SxwlSdkSplashListener() {
                @Override
                public void onLoadSuccess(String uniId) {
                }

                @Override
                public void onLoadError(SxwlError sxwlError, String s) {
                    // 隐藏容器
                    splashContainer.removeAllViews();
                    // removeAllViews before hiding drops whatever the failed ad attached, so the
                    // next request starts with an empty container.
                    splashContainer.setVisibility(View.GONE);

                    // Every ad flow here answers the page in one shape: code 0 with the SDK
                    // message on failure, code 1 when the ad is shown, and for rewarded ads code 2
                    // when the reward is earned.
                    Map<String, Object> result = new HashMap<>();
                    result.put("code", 0);
                    result.put("msg", sxwlError.msg);
                    invokeJsFunction(webView, callback, new Gson().toJson(result));
                }

                @Override
                public void onShow() {
                    Map<String, Object> result = new HashMap<>();
                    result.put("code", 1);
                    result.put("msg", "加载成功并展现");
                    invokeJsFunction(webView, callback, new Gson().toJson(result));
                }

                @Override
                public void onShowError(SxwlError sxwlError, String s) {

                }

                @Override
                public void onClicked() {

                }

                @Override
                public void onClosed() {
                    // 隐藏容器
                    splashContainer.removeAllViews();
                    // Closing the splash hides the layer but sends nothing to the page. The page
                    // only has the earlier code 1 from onShow.
                    splashContainer.setVisibility(View.GONE);
                }
            }).loadAndShow(findViewById(R.id.adContainer));
        }

        /**
         * 加载激励视频广告
         */
        public final void loadRewardedAd(final String userId, final String extraData, final String callback) {

            // The same map is passed to the request and to each show call, so it holds this call's
            // userId and extraData.
            final HashMap<String, String> bundle = new HashMap<>();
            bundle.put("extraData", extraData);
            bundle.put("userId", userId);
            // A new ad is created and loaded only when none is cached or the cached one is not
            // ready. Otherwise the cached ad is shown at once, and its listener keeps reporting to
            // the callback name given when that ad was created, not to this call's callback.
            if (rewardAd == null || !rewardAd.isReady()) {
                rewardAd = new SxwlReward(MainActivity.this, new SxwlRewardRequest(AppConfig.rewardAdId, userId, bundle), new SxwlSdkRewardListener() {
                    @Override
                    public void onLoadError(SxwlError sxwlError, String s) {
                        //广告请求失败时调用
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 0);
                        result.put("msg", sxwlError.msg);
                        invokeJsFunction(webView, callback, new Gson().toJson(result));
                    }

                    @Override
                    public void onLoadSuccess(String uniId) {
                        //广告请求成功时调用
                        if (rewardAd != null && rewardAd.isReady()) {
                            rewardAd.show(bundle);
                        }
                    }

                    @Override
                    public void onPlayStart() {
                        //视频播放开始时调用
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 1);
                        result.put("msg", "加载成功并展现");
                        invokeJsFunction(webView, callback, new Gson().toJson(result));
                    }

                    @Override
                    public void onGetRewarded(String uniId, SxwlAdRewardVerify rewardVerify) {
                        //广告激励达成时回调
                        Map<String, Object> result = new HashMap<>();
                        // The reward result also carries uniId as trainsId and the SDK's verify
                        // object, which Gson serialises field by field.
                        result.put("code", 2);
                        result.put("msg", "奖励达成");
                        result.put("trainsId", uniId);
                        result.put("hjRewardVerify", rewardVerify);
                        final String resultJson = new Gson().toJson(result);
                        Log.i("huijing", "##############onVideoRewarded result: " + resultJson);
                        invokeJsFunction(webView, callback, resultJson);
                    }

                    @Override
                    public void onPlayEnd() {
                        //视频播放完当前应用还在播放时调用
                    }

                    @Override
                    public void onClosed() {
                        //广告关闭时调用
                    }

                    @Override
                    public void onClicked() {
                        //广告点击时调用
                    }

                    @Override
                    public void onPlayError(SxwlError sxwlError, String s) {

                        //视频播放失败时报错
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 0);
                        result.put("msg", sxwlError.msg);
                        invokeJsFunction(webView, callback, new Gson().toJson(result));
                    }
                });
                // Loading is asynchronous, and results arrive only through the listener above.
                rewardAd.loadRewardAd();
            } else {
                rewardAd.show(bundle);
            }
        }

        public final void loadFullScreenVideoAd(String callback) {


        }

        public final void loadInterstitialAd(String callback) {
            // Same cache-or-load rule as rewarded ads. A ready cached interstitial is shown
            // immediately, and its listener answers the callback name captured when it was
            // created.
            if (interstitialAd == null || !interstitialAd.isReady()) {
                SxwlInterstitialRequest interstitialRequest = new SxwlInterstitialRequest(AppConfig.interstitialAdId, null, null);
                interstitialAd = new SxwlInterstitial(
                        MainActivity.this,
                        interstitialRequest,
                        new SxwlSdkInterstitialListener() {
                            // 广告加载成功回调
                            @Override
                            public void onLoadSuccess(String uniId) {
                                // Shows as soon as loading succeeds, so the page asks for load and
                                // display in one call.
                                if (interstitialAd != null && interstitialAd.isReady()) {
                                    interstitialAd.show(null);
                                }
                            }

                            // 广告加载失败回调
                            @Override
                            public void onLoadError(SxwlError sxwlError, String s) {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("msg", sxwlError.msg);
                                invokeJsFunction(webView, callback, new Gson().toJson(result));
                            }

                            // 视频播放开始回调
                            @Override
                            public void onPlayStart() {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 1);
                                result.put("msg", "加载成功并展现");
                                invokeJsFunction(webView, callback, new Gson().toJson(result));
                            }

                            // 视频播放结束回调
                            @Override
                            public void onPlayEnd() {

                            }

                            // 广告关闭回调
                            @Override
                            public void onClosed() {

                            }

                            // 广告点击回调
                            @Override
                            public void onClicked() {

                            }

                            // 广告播放失败回调
                            @Override
                            public void onPlayError(SxwlError sxwlError, String s) {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("msg", sxwlError.msg);
                                invokeJsFunction(webView, callback, new Gson().toJson(result));
                            }
                        }
                );
                interstitialAd.loadInterstitialAd();
            } else {
                interstitialAd.show(null);
            }
        }

        @JavascriptInterface
        public void loadSplash(String callback) {
            // Posted to the main thread because it changes view visibility and attaches the ad to
            // a view.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSplashAd(callback);
                }
            });
        }

        // 加载激励视频广告
        @JavascriptInterface
        public void loadPlayRewardVideo(String userId, String extraData, String callback) {
            // Calls straight through on the caller's thread, unlike loadSplash, which posts to the
            // main handler.
            loadRewardedAd(userId, extraData, callback);
        }

        // 加载插屏广告
        @JavascriptInterface
        public void loadInteraction(String callback) {
            loadInterstitialAd(callback);
        }

        // 加载全屏视频广告
        @JavascriptInterface
        public void loadFullScreenVideo(String callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadFullScreenVideoAd(callback);
                }
            });
        }

        @JavascriptInterface
        public void setStatusBarColor(String colorStr) {
            // Runs on the UI thread because it changes layout padding and the system bar.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!TextUtils.isEmpty(colorStr)) {
                            // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws
                            // IllegalArgumentException otherwise, which is caught below. An empty
                            // string changes nothing.
                            int color = Color.parseColor(colorStr);
                            boolean isLight = isLightColor(color);
                            RelativeLayout rlMain = findViewById(R.id.rl_main);

                            // An opaque colour removes the top padding, while any transparency
                            // pads the layout by the status bar height. #FF2196F3 gives padding 0,
                            // and #802196F3 gives padding equal to getStatusBarHeight().
                            if (Color.alpha(color) == 255) {
                                rlMain.setPadding(0, 0, 0, 0);
                            } else {
                                rlMain.setPadding(0, getStatusBarHeight(), 0, 0);
                            }

                            // isLight from isLightColor selects the library's light mode for the
                            // bar, so the icon style follows the colour's brightness.
                            UltimateBarX.statusBarOnly(MainActivity.this)
                                    .color(color)
                                    .light(isLight)
                                    .apply();
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e("JsInteration", "Invalid color format: " + colorStr, e);
                    }
                }
            });
        }

        @JavascriptInterface
        public int getStatusBarHeight() {
            int statusBarHeight = 0;
            // Looks up the platform dimen status_bar_height by name. An id of 0 means the resource
            // is absent, and the method then returns 0.
            int resourceId = appContext.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = appContext.getResources()
                        .getDimensionPixelSize(resourceId);
            }
            return statusBarHeight;
        }

        @JavascriptInterface
        public void OpenAPP(String packageName) {
            if (appContext == null) {
                return;
            }

            AppHelper.launchApp(appContext, packageName);
        }

        @JavascriptInterface
        public void startApp(final String packageName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty package name ends with a toast before any lookup.
                    if (TextUtils.isEmpty(packageName)) {
                        ToastUtils.showShort("包名为空");
                        return;
                    }

                    try {
                        ToastUtils.showShort("即将打开应用...");
                        PackageManager pm = getApplicationContext().getPackageManager();
                        // getLaunchIntentForPackage returns null for a package that is not
                        // installed or has no launcher entry. setFlags then throws, and the catch
                        // shows the not-installed toast.
                        Intent app = pm.getLaunchIntentForPackage(packageName);
                        // These flags start the target app in its own task, outside this
                        // activity's task.
                        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(app);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShort("该应用不存在！请稍后再试");
                    }
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TextUtils.isEmpty(url)) {
                            ToastUtils.showShort("传入的地址为空");
                            return;
                        }

                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK opens whatever handles the URL in its own task. If no app can
                        // handle it, the exception ends in the catch with only a stack trace.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void openTaojin(String url) {
            // Opens H5ActivityOpt with the URL under the extra key url_key. Unlike the other
            // launchers, it starts directly from the calling thread.
            Intent intent = new Intent(MainActivity.this, H5ActivityOpt.class);
            Bundle bundle = new Bundle();
            bundle.putString("url_key", url);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @JavascriptInterface
        public int getSystemVersion() {
            return DeviceUtils.getSDKVersionCode();
        }

        @JavascriptInterface
        public int getAppVersionCode() {
            return AppUtils.getAppVersionCode();
        }

        @Override
        public void onComplete(DownloadTask task) {
            // A null task is ignored. Otherwise the work runs on the main thread, and the page is
            // told using the task's tag, which is the key setProgress was called with.
            if (task != null) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新进度
                        if (webView != null) {
                            // New mode reports 100 through setProgress and always installs. Old
                            // mode reports the file path to downloadApkFileFinishListener and
                            // installs only when downloadMode is 1.
                            if (newProgressMode) {
                                webView.loadUrl("javascript:setProgress('" + task.getTag().toString() + "',100)");
                                String filename = task.getFilename();
                                String path = task.getPath();
                                if (appContext == null) {
                                    return;
                                }

                                // 打开APK文件
                                AppHelper.installApk(appContext, new File(path, filename));
                            } else {
                                webView.loadUrl("javascript:downloadApkFileFinishListener("
                                        + downloadId + ",'" + task.getPath() + "')");

                                // Any other mode stops after telling the page, and the downloaded
                                // file stays where it is.
                                if (1 != downloadMode)
                                    return;

                                String filename = task.getFilename();
                                String path = task.getPath();
                                if (appContext == null) {
                                    return;
                                }

                                // 打开APK文件
                                AppHelper.installApk(appContext, new File(path, filename));
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onError(final String url, final Throwable throwable) {
            // Errors for any other key are ignored. In new mode the page sees -1 as the progress;
            // in old mode it gets the throwable's toString. A short toast follows in both modes.
            if (TextUtils.equals(currentDownloadUrl, url)) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新进度
                        if (webView != null) {
                            if (newProgressMode) {
                                webView.loadUrl("javascript:setProgress('" + url + "',-1)");
                            } else {
                                webView.loadUrl("javascript:downloadApkFileErrorListener("
                                        + downloadId + ",'" + throwable.toString() + "')");
                            }
                        }
                    }
                });

                if (appContext == null) {
                    return;
                }

                ToastUtils.showShort("下载失败");
            }
        }

        @Override
        public void onProgress(final String url, final int progress) {
            // Only values 1 through 100 are forwarded, so a report of 0 or anything out of range
            // never reaches the page. For example, 0 is dropped and 37 becomes setProgress(url,37)
            // or downloadApkFileProcessListener(id,37).
            if (TextUtils.equals(currentDownloadUrl, url)
                    && progress > 0 && progress <= 100) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新进度
                        if (webView == null) {
                            return;
                        }

                        if (newProgressMode) {
                            webView.loadUrl("javascript:setProgress('" + url + "'," + progress + ")");
                        } else {
                            webView.loadUrl("javascript:downloadApkFileProcessListener("
                                    + downloadId + "," + progress + ")");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void CheckInstall(final String packageName) {
            // Stores the package name as the key that DownFileService.start and the download
            // callbacks use. CheckInstall must run before InstallAPP or downloadApkFile, or their
            // progress will not be recognised.
            currentDownloadUrl = packageName;
            AppHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (appContext == null) {
                        return;
                    }

                    boolean installed = AppHelper.isAppInstalled(appContext, packageName);

                    if (webView != null) {
                        // Replies with CheckInstall_Return(1) when the package is installed, and
                        // CheckInstall_Return(0) otherwise.
                        webView.loadUrl("javascript:CheckInstall_Return(" + (installed ? "1)" : "0)"));
                    }
                }
            });
        }

        @JavascriptInterface
        public void CheckAppIsInstall(final String packageName) {
            FrameLayout frameLayout = null;
            Runnable runnable = null;
            // The install check runs on the calling thread. Both branches then post through
            // webView so the reply runs on the UI thread: CheckAppCallback(pkg) when installed,
            // CheckAppNoInstall(pkg) otherwise.
            boolean installed = AppHelper.isAppInstalled(appContext, packageName);

            if (installed) {
                frameLayout = webView;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:CheckAppCallback('" + packageName + "')");
                    }
                };
            } else {
                frameLayout = webView;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:CheckAppNoInstall('" + packageName + "')");
                    }
                };
            }

            frameLayout.post(runnable);
        }

        public final void showStoragePermissionDialog() {
            if (appContext == null) {
                return;
            }

            // The builder is made on the calling thread and shown on the UI thread. Its positive
            // button opens the app's permission settings through AppHelper.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage("你还未获取存储权限哦，现在去获取？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppHelper.openPermissionSettings(appContext);
                }
            });
            builder.setNegativeButton("取消", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }

        @JavascriptInterface
        public void downloadAndInstall(final String downloadUrl, final String jsCallback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(downloadUrl)) {
                        ToastUtils.showShort("下载地址为空");
                        return;
                    }

                    // jsCallback goes to FileDownloader together with downloadHandler, which turns
                    // progress messages into calls to the page's onProgress.
                    FileDownloader.download(MainActivity.this, downloadUrl, jsCallback, downloadHandler);
                }
            });
        }

        @JavascriptInterface
        public void InstallAPP(String url) {
            if (appContext == null) {
                return;
            }

            if (TextUtils.isEmpty(url)) {
                ToastUtils.showShort("下载地址出错");
                return;
            }

            // The storage permission check applies only when AppHelper says one is required.
            // Otherwise the download starts straight away.
            if (AppHelper.isPermissionCheckRequired()
                    && AppHelper.lacksPermissions(appContext, PermissionGroups.STORAGE)) {
                showStoragePermissionDialog();
                return;
            }

            // Set before starting, so the listener callbacks for this download use the setProgress
            // style.
            newProgressMode = true;
            DownFileService.start(appContext, currentDownloadUrl, url);
        }

        @JavascriptInterface
        public void downloadApkFile(int id, int mode, String url) {
            // id and mode are stored before any check, so they change even when this call then
            // returns early.
            downloadId = id;
            downloadMode = mode;
            if (appContext == null) {
                return;
            }

            if (TextUtils.isEmpty(url)) {
                ToastUtils.showShort("下载地址出错");
                return;
            }

            if (AppHelper.isPermissionCheckRequired()
                    && AppHelper.lacksPermissions(appContext, PermissionGroups.STORAGE)) {
                showStoragePermissionDialog();
                return;
            }

            newProgressMode = false;
            DownFileService.start(appContext, currentDownloadUrl, url);
        }

        @JavascriptInterface
        public String getTaojinParams() {
            HashMap<String, String> params = new HashMap<>();
            // 获取唯一设备ID（IMEI或OAID）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 优先使用OAID
                String oaid = DeviceIdentifier.getOAID(appContext);
                params.put("OAID", oaid);
            } else {
                // Android 9及以下使用IMEI
                String imei = DeviceInfoUtils.getImei(appContext);
                // Below Android 10, each identifier is added only when it is non-empty, so absent
                // values never appear as empty strings.
                if (!TextUtils.isEmpty(imei)) {
                    params.put("IMEI", imei);
                }

                // 获取IMEI
                String imeiCompat = DeviceInfoUtils.getImeiCompat(appContext);
                if (!TextUtils.isEmpty(imeiCompat)) {
                    params.put("GetIMEI", imeiCompat);
                }

                // 获取IMSI（国际移动用户识别码）
                String imsi = DeviceInfoUtils.getImsi(appContext);
                if (!TextUtils.isEmpty(imsi)) {
                    params.put("IMSI", imsi);
                }

                // 获取设备序列号
                String serial = DeviceInfoUtils.getSerialNumber();
                if (!TextUtils.isEmpty(serial)) {
                    params.put("SerialNumber", serial);
                }
            }

            // 获取Android ID（设备唯一标识）
            String androidId = DeviceInfoUtils.getAndroidId(appContext);
            if (!TextUtils.isEmpty(androidId)) {
                params.put("AndroidId", androidId);
            }

            // 获取屏幕分辨率
            int[] resolution = DeviceInfoUtils.getScreenResolution(appContext);
            // Joins the first and second array elements with x; for example, [1080, 2340] becomes
            // 1080x2340.
            String screenResolution = resolution[0] + "x" + resolution[1];
            params.put("ScreenResolution", screenResolution);

            // 获取屏幕尺寸
            String screenSize = DeviceInfoUtils.getScreenSize(appContext);
            if (!TextUtils.isEmpty(screenSize)) {
                params.put("ScreenSize", screenSize);
            }

            // 添加其他常用设备信息
            String model = DeviceInfoUtils.getMobileModel();
            if (!TextUtils.isEmpty(model)) {
                params.put("MobileModel", model);
            }

            String sysVersion = DeviceInfoUtils.getSystemVersion();
            if (!TextUtils.isEmpty(sysVersion)) {
                params.put("SysVer", sysVersion);
            }

            // Unix time in seconds, as a string: 1700000000123 ms becomes "1700000000".
            params.put("Timestamp", System.currentTimeMillis() / 1000 + "");

            // Returns one flat JSON object of strings. Keys whose values were empty are absent
            // rather than blank.
            return new Gson().toJson(params);
        }

        @JavascriptInterface
        public String getOaid() {
            return DeviceIdentifier.getOAID(appContext);
        }

        @JavascriptInterface
        public String getImei() {
            // Asks DeviceIdentifier first, then TelephonyManager.getImei looked up by reflection,
            // for slot 0 and then slot 1. Any exception at either step gives an empty string, so
            // the page always receives a string.
            String imei = DeviceIdentifier.getIMEI(appContext);
            if (StringUtils.isEmpty(imei)) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    Class<?> telephonyManagerClass = telephonyManager.getClass();
                    Method getImeiMethod = telephonyManagerClass.getMethod("getImei", int.class);
                    imei = (String) getImeiMethod.invoke(telephonyManager, 0);
                } catch (Exception e) {
                    imei = "";
                }
            }

            // Slot 1 is tried only when slot 0 gave nothing.
            if (StringUtils.isEmpty(imei)) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    Class<?> telephonyManagerClass = telephonyManager.getClass();
                    Method getImeiMethod = telephonyManagerClass.getMethod("getImei", int.class);
                    return (String) getImeiMethod.invoke(telephonyManager, 1);
                } catch (Exception e) {
                    return "";
                }
            }
            return imei;
        }

        /**
         * <p>
         * 检查应用是否安装
         */
        @JavascriptInterface
        public int checkAppInstalled(String packname) {
            boolean installed = AppHelper.isAppInstalled(appContext, packname);
            // Answers 1 or 0, so the page gets a number instead of a boolean.
            return installed ? 1 : 0;
        }

        /**
         * <p>
         * 启动应用
         */
        @JavascriptInterface
        public void startAnotherApp(String packageName) {
            if (appContext == null) {
                return;
            }

            AppHelper.launchApp(appContext, packageName);
        }

        /**
         * <p>
         * 清理缓存
         */
        @JavascriptInterface
        public void clearCache() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clears the WebView's cache, history, form data, remembered SSL choices
                        // and find matches, then deletes the app's cache directory. The first
                        // exception is logged and the remaining steps are skipped.
                        webView.clearCache(true);
                        webView.clearHistory();
                        webView.clearFormData();
                        webView.clearSslPreferences();
                        webView.clearMatches();
                        clearCacheDirectory();
                    } catch (Exception e) {
                        Log.i("huijing", "clearCache error: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * <p>
         * 下载文件
         * @param url 下载地址
         */
        @JavascriptInterface
        public void download(String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(url)) {
                        ToastUtils.showShort("下载地址为空");
                        return;
                    }
                    // Same as downloadAndInstall, but with no callback name.
                    FileDownloader.download(MainActivity.this, url, null, downloadHandler);
                }
            });
        }

        /**
         * <p>
         * 获取键盘状态
         */
        @JavascriptInterface
        public String getKeyboardState() {
            // Returns the current values at once, for example {"isOpen":true,"height":840} while
            // the keyboard is up.
            Map<String, Object> state = new HashMap<>();
            state.put("isOpen", keyboardOpen);
            state.put("height", keyboardHeight);
            return new Gson().toJson(state);
        }

        /**
         * <p>
         * 获取音频播放状态
         */
        @JavascriptInterface
        public String getAudioPlayState() {
            Map<String, Object> state;

            // Before the service connects, the page gets a default state with playback stopped,
            // empty strings and zero times.
            if (audioService != null) {
                state = audioService.getPlayState();
            } else {
                state = new HashMap<>();
                state.put("isPlaying", false);
                state.put("isPrepared", false);
                state.put("currentUrl", "");
                state.put("currentTitle", "");
                state.put("currentAuthor", "");
                state.put("currentPosition", 0);
                state.put("duration", 0);
            }

            return new Gson().toJson(state);
        }

        /**
         * <p>
         * 播放音频
         */
        @JavascriptInterface
        public void playAudio(final String url, final String title, final String author, final String cover) {
            // The empty check runs on the calling thread, while the play request is posted to the
            // UI thread.
            if (TextUtils.isEmpty(url)) {
                ToastUtils.showShort("音频地址不能为空");
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startAudioService(url, title, author, cover);
                }
            });
        }

        private void startAudioService(String url, String title, String author, String cover) {
            // If the service has not connected yet, the request is dropped with a toast rather
            // than queued.
            if (audioService != null) {
                audioService.play(url, title, author, cover);
            } else {
                ToastUtils.showShort("音频服务未启动");
            }
        }

        /**
         * <p>
         * 暂停音频
         */
        @JavascriptInterface
        public void pauseAudio() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pauseAudioService();
                }
            });
        }

        private void pauseAudioService() {
            // Pause, resume, stop, seek and speed requests are silently ignored until the service
            // connects.
            if (audioService != null) {
                audioService.pause();
            }
        }

        /**
         * <p>
         * 恢复播放音频
         */
        @JavascriptInterface
        public void resumeAudio() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resumeAudioService();
                }
            });
        }

        private void resumeAudioService() {
            if (audioService != null) {
                audioService.resume();
            }
        }

        /**
         * <p>
         * 停止播放音频
         */
        @JavascriptInterface
        public void stopAudio() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopAudioService();
                }
            });
        }

        private void stopAudioService() {
            if (audioService != null) {
                audioService.stop();
            }
        }

        /**
         * <p>
         * 跳转到音频播放位置
         * @param position 播放位置
         */
        @JavascriptInterface
        public void seekAudioTo(final int position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekAudioService(position);
                }
            });
        }

        private void seekAudioService(int position) {
            if (audioService != null) {
                audioService.seekTo(position);
            }
        }

        /**
         * <p>
         * 设置音频播放速度
         * @param speed 播放速度
         */
        @JavascriptInterface
        public void setAudioPlaybackSpeed(float speed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAudioSpeedService(speed);
                }
            });
        }

        private void setAudioSpeedService(float speed) {
            if (audioService != null) {
                audioService.setPlaybackSpeed(speed);
            }
        }

        /**
         * <p>
         * 获取经纬度
         * @param jsFuncName JS回调函数名
         */
        @JavascriptInterface
        public void getLocation(final String jsFuncName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLocating(jsFuncName);
                }
            });
        }

        /**
         * 开始定位
         */
        private void startLocating(final String callback) {
            // Creates a fresh one-shot client for each request. reportLocation destroys it after
            // its result, so requests share no state. If setup throws, the catch sends the page a
            // failure object instead.
            try {
                Log.i("MainActivity", "开始获取位置信息");

                // 创建定位客户端
                AMapLocationClient locationClient = new AMapLocationClient(getApplicationContext());

                // 创建定位参数
                AMapLocationClientOption locationOption = new AMapLocationClientOption();
                // One-shot request using the most recent fix, with a 20 second network timeout and
                // address fields, which reportLocation copies out.
                locationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
                locationOption.setOnceLocation(true);
                locationOption.setOnceLocationLatest(true);
                locationOption.setHttpTimeOut(20000);
                locationOption.setNeedAddress(true);
                locationClient.setLocationOption(locationOption);

                // 设置定位回调监听
                locationClient.setLocationListener(new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        reportLocation(callback, locationClient, aMapLocation);
                    }
                });

                // 开始定位
                locationClient.startLocation();
            } catch (Exception e) {
                Log.e("MainActivity", "获取位置信息异常: " + e.getMessage(), e);
                // 返回错误信息给 JS
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("errorCode", -1);
                errorResult.put("errorInfo", "定位服务初始化失败: " + e.getMessage());
                String jsonResult = new Gson().toJson(errorResult);
                // Failure uses the same keys as reportLocation's failure branch, with errorCode
                // -1, so the page can handle both alike.
                invokeJsFunction(webView, callback, jsonResult);
            }
        }

        /**
         * <p>
         * 上报经纬度
         */
        private void reportLocation(String callback, AMapLocationClient locationClient, AMapLocation location) {
            // 构建返回给 JS 的数据
            Map<String, Object> result = new HashMap<>();
            // Error code 0 means success. A null location counts as failure and is reported with
            // errorCode -1 and a fixed message.
            if (location != null && location.getErrorCode() == 0) {
                // 定位成功
                result.put("success", true);
                result.put("latitude", location.getLatitude());
                result.put("longitude", location.getLongitude());
                result.put("accuracy", location.getAccuracy());
                result.put("address", location.getAddress());
                result.put("province", location.getProvince());
                result.put("city", location.getCity());
                result.put("district", location.getDistrict());
                result.put("street", location.getStreet());
                result.put("streetNum", location.getStreetNum());
                result.put("cityCode", location.getCityCode());
                result.put("adCode", location.getAdCode());
                result.put("aoiName", location.getAoiName());
                result.put("poiName", location.getPoiName());
                result.put("locationType", location.getLocationType());

                Log.i("MainActivity", "定位成功: " + location.getLatitude() + ", " + location.getLongitude());
            } else {
                // 定位失败
                result.put("success", false);
                result.put("errorCode", location != null ? location.getErrorCode() : -1);
                result.put("errorInfo", location != null ? location.getErrorInfo() : "定位失败");
                Log.e("MainActivity", "定位失败: " + (location != null ? location.getErrorInfo() : "未知错误"));
            }
            // 将结果转为 JSON 并调用 JS 方法
            String locationResult = new Gson().toJson(result);
            invokeJsFunction(webView, callback, locationResult);

            // 停止定位服务，避免持续消耗资源
            locationClient.onDestroy();
        }
    }

    /**
     * Second bridge, exposed to pages as dysdk. It mirrors JsBridge for ads, app launching and
     * install checks, but downloads go through LegacyDownloadService and always report with
     * setProgress, and getImei only asks DeviceIdentifier.
     */
    public class LegacyJsBridge implements LegacyDownloadService.DownloadListener {
        public SxwlReward rewardAd;
        public SxwlInterstitial interstitialAd;

        public LegacyJsBridge() {
            // Claims LegacyDownloadService's static listener the same way JsBridge claims
            // DownFileService's, so the most recently built bridge receives its events.
            LegacyDownloadService.listener = this;
        }

        /** The activity whose page this bridge answers. */
        public final MainActivity activity() {
            return MainActivity.this;
        }

        public final void showStoragePermissionDialog() {
            if (appContext == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage("你还未获取存储权限哦，现在去获取？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppHelper.openPermissionSettings(appContext);
                }
            });
            builder.setNegativeButton("取消", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }

        /**
         * 显示开屏广告
         */
        public final void showSplashAd(final String callback) {
            // 显示开屏容器
            splashContainer.setVisibility(View.VISIBLE);

            SxwlSplashRequest splashRequest = new SxwlSplashRequest(AppConfig.splashAdId, null, null);
            splashRequest.setDisableAutoHideAd(true);
            // 请求广告
            new SxwlSplash(MainActivity.this, splashRequest, new SxwlSdkSplashListener() {
                @Override
                public void onLoadSuccess(String uniId) {

                }

                @Override
                public void onLoadError(SxwlError sxwlError, String s) {
                    // 隐藏容器
                    splashContainer.removeAllViews();
                    splashContainer.setVisibility(View.GONE);

                    Map<String, Object> result = new HashMap<>();
                    result.put("code", 0);
                    result.put("msg", sxwlError.msg);
                    invokeJsFunction(webView, callback, new Gson().toJson(result));
                }

                @Override
                public void onShow() {
                    Map<String, Object> result = new HashMap<>();
                    result.put("code", 1);
                    result.put("msg", "加载成功并展现");
                    invokeJsFunction(webView, callback, new Gson().toJson(result));
                }

                @Override
                public void onShowError(SxwlError sxwlError, String s) {

                }

                @Override
                public void onClicked() {

                }

                @Override
                public void onClosed() {
                    // 隐藏容器
                    splashContainer.removeAllViews();
                    splashContainer.setVisibility(View.GONE);
                }
            }).loadAndShow(findViewById(R.id.adContainer));
        }

        /**
         * 加载插屏广告
         */
        public final void loadInterstitialAd(String callback) {
            if (interstitialAd == null || !interstitialAd.isReady()) {
                SxwlInterstitialRequest interstitialRequest = new SxwlInterstitialRequest(AppConfig.interstitialAdId, null, null);
                interstitialAd = new SxwlInterstitial(
                        MainActivity.this,
                        interstitialRequest,
                        new SxwlSdkInterstitialListener() {
                            // 广告加载成功回调
                            @Override
                            public void onLoadSuccess(String uniId) {

                                if (interstitialAd != null && interstitialAd.isReady()) {
                                    interstitialAd.show(null);
                                }
                            }

                            // 广告加载失败回调
                            @Override
                            public void onLoadError(SxwlError sxwlError, String s) {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("msg", sxwlError.msg);
                                invokeJsFunction(webView, callback, new Gson().toJson(result));
                            }

                            // 视频播放开始回调
                            @Override
                            public void onPlayStart() {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 1);
                                result.put("msg", "加载成功并展现");
                                invokeJsFunction(webView, callback, new Gson().toJson(result));
                            }

                            // 视频播放结束回调
                            @Override
                            public void onPlayEnd() {

                            }

                            // 广告关闭回调
                            @Override
                            public void onClosed() {

                            }

                            // 广告点击回调
                            @Override
                            public void onClicked() {

                            }

                            // 广告播放失败回调
                            @Override
                            public void onPlayError(SxwlError sxwlError, String s) {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("msg", sxwlError.msg);
                                invokeJsFunction(webView, callback, new Gson().toJson(result));
                            }
                        }
                );
                interstitialAd.loadInterstitialAd();
            } else {
                interstitialAd.show(null);
            }
        }

        /**
         * 加载激励视频广告
         */
        public final void loadRewardedAd(final String userId, final String extraData, final String callback) {

            final HashMap<String, String> bundle = new HashMap<>();
            bundle.put("extraData", extraData);
            bundle.put("userId", userId);
            // Same cache-or-load rule as JsBridge: a ready cached ad is shown with this call's
            // map, and its listener keeps the callback name it was created with.
            if (rewardAd == null || !rewardAd.isReady()) {
                rewardAd = new SxwlReward(MainActivity.this, new SxwlRewardRequest(AppConfig.rewardAdId, userId, bundle), new SxwlSdkRewardListener() {
                    @Override
                    public void onLoadError(SxwlError sxwlError, String s) {
                        //广告请求失败时调用
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 0);
                        result.put("msg", sxwlError.msg);
                        invokeJsFunction(webView, callback, new Gson().toJson(result));
                    }

                    @Override
                    public void onLoadSuccess(String uniId) {

                        //广告请求成功时调用
                        if (rewardAd != null && rewardAd.isReady()) {
                            rewardAd.show(bundle);
                        }
                    }

                    @Override
                    public void onPlayStart() {
                        //视频播放开始时调用
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 1);
                        result.put("msg", "加载成功并展现");
                        invokeJsFunction(webView, callback, new Gson().toJson(result));
                    }

                    @Override
                    public void onGetRewarded(String uniId, SxwlAdRewardVerify rewardVerify) {
                        //广告激励达成时回调
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 2);
                        result.put("msg", "奖励达成");
                        // Unlike JsBridge, this reward result carries no trainsId.
                        result.put("hjRewardVerify", rewardVerify);
                        final String resultJson = new Gson().toJson(result);
                        Log.i("huijing", "##############onVideoRewarded result: " + resultJson);
                        invokeJsFunction(webView, callback, resultJson);
                    }

                    @Override
                    public void onPlayEnd() {
                        //视频播放完当前应用还在播放时调用
                    }

                    @Override
                    public void onClosed() {
                        //广告关闭时调用
                    }

                    @Override
                    public void onClicked() {
                        //广告点击时调用
                    }

                    @Override
                    public void onPlayError(SxwlError sxwlError, String s) {

                        //视频播放失败时报错
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 0);
                        result.put("msg", sxwlError.msg);
                        invokeJsFunction(webView, callback, new Gson().toJson(result));
                    }
                });
                rewardAd.loadRewardAd();
            } else {
                rewardAd.show(bundle);
            }
        }

        public final void loadFullScreenVideoAd(String callback) {

        }

        @JavascriptInterface
        public void loadSplash(String callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSplashAd(callback);
                }
            });
        }

        // 加载激励视频广告
        @JavascriptInterface
        public void loadPlayRewardVideo(String userId, String extraData, String callback) {
            loadRewardedAd(userId, extraData, callback);
        }

        // 加载插屏广告
        @JavascriptInterface
        public void loadInteraction(String callback) {
            loadInterstitialAd(callback);
        }

        // 加载全屏视频广告
        @JavascriptInterface
        public void loadFullScreenVideo(String callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadFullScreenVideoAd(callback);
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TextUtils.isEmpty(url)) {
                            ToastUtils.showShort("传入的地址为空");
                            return;
                        }

                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onProgress(final String url, final int progress) {
            if (TextUtils.equals(currentDownloadUrl, url)
                    && progress > 0 && progress <= 100) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新进度
                        if (webView == null) {
                            return;
                        }

                        // Always uses the setProgress style, since this bridge has no mode flag.
                        webView.loadUrl("javascript:setProgress('" + url + "'," + progress + ")");
                    }
                });
            }
        }

        @Override
        public void onComplete(final DownloadTask task) {
            // The page is told on the main thread, but the install starts on the thread that
            // delivered the callback. It runs for every completed task whenever appContext is set.
            if (task != null) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新进度
                        if (webView != null) {
                            // 设置完成的状态码
                            webView.loadUrl("javascript:setProgress('" + task.getTag().toString() + "',100)");

                        }
                    }
                });
                String filename = task.getFilename();
                String path = task.getPath();
                if (appContext == null) {
                    return;
                }

                // 打开APK文件
                AppHelper.installApk(appContext, new File(path, filename));
            }
        }

        @Override
        public void onError(final String url, final Throwable throwable) {
            if (TextUtils.equals(currentDownloadUrl, url)) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新进度
                        if (webView != null) {
                            webView.loadUrl("javascript:setProgress('" + url + "',-1)");
                        }
                    }
                });

                if (appContext == null) {
                    return;
                }

                ToastUtils.showShort("下载失败");
            }
        }

        @JavascriptInterface
        public void Browser(String url) {
            if (appContext == null) {
                return;
            }

            AppHelper.openInBrowser(appContext, url);
        }

        @JavascriptInterface
        public void downloadAndInstall(final String downloadUrl, final String jsCallback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(downloadUrl)) {
                        ToastUtils.showShort("下载地址为空");
                        return;
                    }

                    FileDownloader.download(MainActivity.this, downloadUrl, jsCallback, downloadHandler);
                }
            });
        }

        @JavascriptInterface
        public void CheckInstall(final String packageName) {
            // As in JsBridge, the package name becomes the key that InstallAPP and the progress
            // and error callbacks use, so this must run first.
            currentDownloadUrl = packageName;
            AppHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (appContext == null) {
                        return;
                    }

                    boolean installed = AppHelper.isAppInstalled(appContext, packageName);

                    if (webView != null) {
                        webView.loadUrl("javascript:CheckInstall_Return(" + (installed ? "1)" : "0)"));
                    }
                }
            });
        }

        @JavascriptInterface
        public void CheckAppIsInstall(final String packageName) {
            FrameLayout frameLayout = null;
            Runnable runnable = null;
            // The check runs on the calling thread, and the reply is posted through webView to the
            // UI thread.
            boolean installed = AppHelper.isAppInstalled(appContext, packageName);

            if (installed) {
                frameLayout = webView;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:CheckAppCallback('" + packageName + "')");
                    }
                };
            } else {
                frameLayout = webView;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:CheckAppNoInstall('" + packageName + "')");
                    }
                };
            }

            frameLayout.post(runnable);
        }

        @JavascriptInterface
        public void OpenAPP(String packageName) {
            if (appContext == null) {
                return;
            }

            AppHelper.launchApp(appContext, packageName);
        }

        @JavascriptInterface
        public void startApp(final String packageName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(packageName)) {
                        ToastUtils.showShort("包名为空");
                        return;
                    }

                    try {
                        ToastUtils.showShort("即将打开应用...");
                        PackageManager pm = getApplicationContext().getPackageManager();
                        Intent app = pm.getLaunchIntentForPackage(packageName);
                        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(app);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShort("该应用不存在！请稍后再试");
                    }
                }
            });
        }

        @JavascriptInterface
        public void InstallAPP(String url) {
            if (appContext == null) {
                return;
            }

            if (TextUtils.isEmpty(url)) {
                ToastUtils.showShort("下载地址出错");
                return;
            }

            if (AppHelper.isPermissionCheckRequired()
                    && AppHelper.lacksPermissions(appContext, PermissionGroups.STORAGE)) {
                showStoragePermissionDialog();
                return;
            }

            // No mode is recorded here, and completion always installs.
            LegacyDownloadService.start(appContext, currentDownloadUrl, url);
        }

        @JavascriptInterface
        public String getOaid() {
            return DeviceIdentifier.getOAID(appContext);
        }

        @JavascriptInterface
        public int checkAppInstalled(String packname) {
            boolean installed = AppHelper.isAppInstalled(appContext, packname);
            return installed ? 1 : 0;
        }

        @JavascriptInterface
        public void startAnotherApp(String packageName) {
            if (appContext == null) {
                return;
            }

            AppHelper.launchApp(appContext, packageName);
        }

        @JavascriptInterface
        public String getImei() {
            // Asks only DeviceIdentifier, with no reflection fallback.
            return DeviceIdentifier.getIMEI(appContext);
        }

        @JavascriptInterface
        public void clearCache() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.clearCache(true);
                        webView.clearHistory();
                        webView.clearFormData();
                        webView.clearSslPreferences();
                        webView.clearMatches();
                        clearCacheDirectory();
                    } catch (Exception e) {
                        Log.i("huijing", "clearCache error: " + e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public int getAppVersionCode() {
            return AppUtils.getAppVersionCode();
        }

        @JavascriptInterface
        public int getSystemVersion() {
            return DeviceUtils.getSDKVersionCode();
        }
    }


    /**
     * Deletes everything under the app's cache directory, and then the directory itself.
     */
    public final void clearCacheDirectory() {
        File cacheDir = getCacheDir().getAbsoluteFile();
        deleteRecursively(cacheDir);
    }

    /**
     * Depth-first: children go before their directory, because File.delete only removes an empty
     * directory. The results of delete are not checked.
     */
    public void deleteRecursively(File f) {
        if (f.exists()) { // 判断是否存在
            if (f.isFile()) { // 如果是文件则删除
                f.delete();
            } else if (f.isDirectory()) { // 如果是文件夹
                File[] files = f.listFiles(); // 目录下的所有文件
                for (int i = 0; i < files.length; i++) { // 遍历目录
                    deleteRecursively(files[i]); // 递归删除每一个文件
                }
            }
            // Runs after the children are gone. For a plain file it repeats the delete above.
            f.delete();// 删除文件夹
        }
    }

    /**
     * Used by the update dialog. Each call wraps UpdateDownloadCallback for this activity in a new
     * Handler, separate from downloadHandler, which handles page downloads.
     */
    public final void downloadFile(String downloadUrl) {
        // 开始下载
        if (TextUtils.isEmpty(downloadUrl)) {
            ToastUtils.showShort("下载地址为空");
        } else {
            FileDownloader.download(
                    MainActivity.this,
                    downloadUrl,
                    null,
                    new Handler(new UpdateDownloadCallback(this)));
        }
    }

    public final void initWebView() {
        final WebSettings webSettings = webView.getSettings();

        // 设置UA
        String userAgentString = webSettings.getUserAgentString();
        // Appends "; hjSDK" to the default user agent, so pages can tell they run inside this app.
        webSettings.setUserAgentString(userAgentString + "; hjSDK");
        // WebView基础设置
        webSettings.setJavaScriptEnabled(true);
        // Media may start without a tap. Wide viewport with overview mode fits pages to the screen
        // width, and a fixed text zoom of 100 ignores the system font scale.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        // 设置网页编码
        webSettings.setDefaultTextEncodingName("utf-8");
        // Default caching together with DOM storage, database and an app cache under files/HJ_SDK
        // lets pages keep data between launches.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCachePath(getFilesDir().getAbsolutePath() + "/HJ_SDK");
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 使用JavaScript调用外部APP
        webView.addJavascriptInterface(new JsBridge(), "android");

        // 老的JavaScript调用外部APP接口
        webView.addJavascriptInterface(new LegacyJsBridge(), "dysdk");

        // The bridges added above and these clients are in place before the first loadUrl, so the
        // home page's first scripts can already reach window.android and window.dysdk.
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient(this));

        // Runs before the first load, so each launch starts with an empty HTTP cache, history and
        // cache directory.
        clearAllCaches();

        // 加载初始页面
        webView.loadUrl(AppConfig.homeUrl);
    }

    /**
     * Same clearing as the bridges' clearCache, but run directly on the calling thread instead of
     * posted.
     */
    public void clearAllCaches() {
        try {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearSslPreferences();
            webView.clearMatches();
            clearCacheDirectory();
        } catch (Exception e) {
            Log.i("huijing", "clearCache error: " + e.getMessage());
        }
    }


    /**
     * <p>
     * 更新音频播放状态到 WebView
     */
    public final void sendAudioState() {
        // Does nothing until the audio service is connected and the WebView exists.
        if (audioService == null || webView == null) return;

        Map<String, Object> state = audioService.getPlayState();
        String jsonState = new Gson().toJson(state);
        // The state map goes in as an object literal, for example
        // onAudioStateChanged({"isPlaying":true,"duration":180000,...}).
        String js = "javascript:onAudioStateChanged(" + jsonState + ")";

        // 在主线程更新WebView
        runOnUiThread(() -> evaluateAudioState(js));
    }

    /**
     * <p>
     * 更新键盘状态到Web
     */
    public final void sendKeyboardState() {
        // Uses the same keys as getKeyboardState, so pushed and polled states look alike to the
        // page.
        if (webView != null) {
            Map<String, Object> state = new HashMap<>();
            state.put("isOpen", keyboardOpen);
            state.put("height", keyboardHeight);
            String jsonState = new Gson().toJson(state);
            String js = "javascript:onKeyboardStateChanged(" + jsonState + ")";

            // 在主线程更新WebView
            runOnUiThread(() -> {
                evaluateKeyboardState(js);
            });
        }
    }

    /**
     * 执行 JS 代码更新音频状态
     */
    private void evaluateAudioState(String js) {
        webView.loadUrl(js);
    }

    /**
     * 执行 JS 代码更新键盘状态
     */
    private void evaluateKeyboardState(String js) {
        webView.loadUrl(js);
    }

    /**
     * 设置音频播放广播接收器
     */
    public final void registerAudioReceiver() {
        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // AUDIO_PLAY_STATE_CHANGED pushes the state to the page, AUDIO_PLAY_PAUSE toggles
                // playback, and AUDIO_CLOSE stops it. Other actions never arrive because of the
                // filter below.
                if ("AUDIO_PLAY_STATE_CHANGED".equals(intent.getAction())) {
                    sendAudioState();
                } else if ("AUDIO_PLAY_PAUSE".equals(intent.getAction())) {
                    if (audioService != null) {
                        // The toggle is decided from the service's own isPlaying value, so a
                        // single action serves as both play and pause.
                        if (audioService.getPlayState().get("isPlaying").equals(true)) {
                            audioService.pause();
                        } else {
                            audioService.resume();
                        }
                    }
                } else if ("AUDIO_CLOSE".equals(intent.getAction())) {
                    if (audioService != null) {
                        audioService.stop();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("AUDIO_PLAY_STATE_CHANGED");
        filter.addAction("AUDIO_PLAY_PAUSE");
        filter.addAction("AUDIO_CLOSE");

        // Unregistered and nulled in onDestroy.
        registerReceiver(audioReceiver, filter);
    }

    /**
     * <p>
     * 设置键盘监听
     */
    public final void registerKeyboardListener() {
        // 获取根布局
        final View rootView = findViewById(android.R.id.content);
        // Fires on every layout pass. checkKeyboardVisibility notifies the page only when the open
        // flag or the height actually changes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                checkKeyboardVisibility(rootView)
        );
    }

    /**
     * <p>
     * 检查键盘可见性
     */
    private void checkKeyboardVisibility(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        // The keyboard's height is the root view's height minus the visible frame. On a 2000 px
        // root with a 1160 px visible frame this gives 840, which is more than 2000/4 = 500, so
        // the keyboard counts as open. A 1900 px frame gives 100, which counts as closed.
        int keypadHeight = screenHeight - (r.bottom - r.top);

        boolean previousKeyboardState = keyboardOpen;
        int previousKeyboardHeight = keyboardHeight;

        if (keypadHeight > screenHeight / 4) {
            // 键盘可见（高度超过屏幕25%视为键盘弹出）
            keyboardOpen = true;
            keyboardHeight = keypadHeight;
        } else {
            // 键盘隐藏
            keyboardOpen = false;
            keyboardHeight = 0;
        }

        // 状态变化时通知前端
        if (previousKeyboardState != keyboardOpen || previousKeyboardHeight != keyboardHeight) {
            // Repeated layout passes with the same result send nothing.
            sendKeyboardState();
        }
    }

    /**
     * <p>
     * 处理选择后的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the file chooser. RESULT_OK passes the picked Uri, or null when there is no
        // data, to the pending callback. RESULT_CANCELED passes null so the page's file input can
        // be used again. Any other result code returns without answering either callback.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // 选择了照片
                if (uploadCallback != null) {
                    // 照片URI回调给Web
                    Uri result = data == null ? null : data.getData();
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
                if (multiUploadCallback == null) {
                    return;
                }

                // 照片URI回调给Web
                Uri result = data == null ? null : data.getData();
                // The multiple-selection callback gets a one-element array built from
                // data.getData(), even when that is null.
                multiUploadCallback.onReceiveValue(new Uri[]{result});
            } else {
                if (resultCode != RESULT_CANCELED) {
                    return;
                }

                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }

                if (multiUploadCallback == null) {
                    return;
                }

                multiUploadCallback.onReceiveValue(null);
            }

            // Reached from both the success and the cancel branch, so the multiple-selection
            // callback is answered at most once.
            multiUploadCallback = null;
            return;
        } else if (requestCode == 200) {
            // Request 200 with result code 200: the callBack extra names a page function, which is
            // then called with no argument.
            if (resultCode == 200) {
                Bundle extras = data.getExtras();
                String jsCallBackName = extras.getString("callBack");
                invokeJsFunction(webView, jsCallBackName, "");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. Only when there is no earlier page does the
        // activity handle back itself.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before any of the findViewById calls below.
        setContentView(R.layout.activity_main);
        // 设置状态栏
        UltimateBarX.statusBarOnly(this)
                .light(true)
                .transparent()
                .apply();

        int statusBarHeight = BarUtils.getStatusBarHeight();
        RelativeLayout rlMain = findViewById(R.id.rl_main);
        // The status bar was made transparent above, so this top padding keeps content below it.
        // setStatusBarColor later changes this padding depending on the colour's alpha.
        rlMain.setPadding(0, statusBarHeight, 0, 0);

        // Set before AppManager and before initWebView builds the bridges, whose methods return
        // early while it is null.
        appContext = this;

        AppManager.getInstance().init(appContext);

        splashContainer = findViewById(R.id.container);
        updateWarnContainer = findViewById(R.id.fl_update_warn);

        // 网页视图
        webView = findViewById(R.id.web_view);

        // 设置WebView透明背景
        webView.setBackgroundColor(Color.TRANSPARENT);

        pageProgressBar = findViewById(R.id.progress_bar);
        // The order matters: webView is found before initWebView uses it, and the bridges need
        // appContext. The keyboard listener needs the content view set above.
        requestRuntimePermissions();
        checkUpdateWarning();
        checkUpdateDialog();
        initWebView();
        bindAudioService();
        registerAudioReceiver();
        registerKeyboardListener();
    }


    /**
     * <p>
     * 动态申请权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void requestRuntimePermissions() {
        // 动态申请手机状态权限(Android原生方式)
        List<String> permissionList = new ArrayList<>();
        // Only permissions not yet granted are collected, and they are requested in one batch with
        // request code 1024. When all three are already granted, no prompt appears.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissionList.size() != 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            requestPermissions(permissions, 1024);
        }
    }

    /**
     * 检查更新警告
     */
    public final void checkUpdateWarning() {
        // A null or empty URL turns the check off.
        if (AppConfig.updateWarnUrl == null || "".equals(AppConfig.updateWarnUrl)) {
            return;
        }
        // Sends the current version code and name as the JSON body of the POST.
        String json = new Gson().toJson(new VersionEntity(AppUtils.getAppVersionCode(), AppUtils.getAppVersionName()));
        OkHttpUtils
                .postString()
                .url(AppConfig.updateWarnUrl)
                .content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ResponseEntity<UpdateEntity>>() {
                        }.getType();
                        ResponseEntity<UpdateEntity> entity = gson.fromJson(response, type);
                        // Network errors are ignored, and a response with no data shows nothing.
                        if (entity == null || entity.getData() == null) {
                            return;
                        }

                        final UpdateEntity updateEntity = entity.getData();

                        int currentVersionCode = AppUtils.getAppVersionCode();
                        // Only a strictly higher server version shows the overlay and the version
                        // checker dialog. Server 13 against installed 12 shows them; 12 against 12
                        // does not.
                        if (updateEntity.getAppVersionCode() > currentVersionCode) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateWarnContainer.setVisibility(View.VISIBLE);

                                    UIData uiData = UIData.create()
                                            .setDownloadUrl(updateEntity.getDownLoadUrl())
                                            .setTitle("版本更新")
                                            .setContent("");

                                    DownloadBuilder builder = AllenVersionChecker
                                            .getInstance().downloadOnly(uiData);

                                    // A forced update registers an empty force listener. A normal
                                    // update hides the overlay again when the user cancels.
                                    if (updateEntity.isForceUpdate()) {
                                        builder.setForceUpdateListener(new ForceUpdateListener() {
                                            @Override
                                            public void onShouldForceUpdate() {
                                            }
                                        });
                                    } else {
                                        builder.setOnCancelListener(new OnCancelListener() {
                                            @Override
                                            public void onCancel() {
                                                updateWarnContainer.setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    builder.executeMission(MainActivity.this);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 启动时检查更新
     */
    public final void checkUpdateDialog() {
        // A null or empty URL turns this check off.
        if (AppConfig.updateDialogUrl == null || "".equals(AppConfig.updateDialogUrl)) {
            return;
        }
        OkHttpUtils.get().url(AppConfig.updateDialogUrl).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e("MainActivity", "检查更新失败: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    Log.i("MainActivity", "更新接口返回: " + response);

                    Gson gson = new Gson();
                    Type type = new TypeToken<ResponseEntity<UpdateEntity>>() {
                    }.getType();
                    ResponseEntity<UpdateEntity> entity = gson.fromJson(response, type);

                    if (entity == null || entity.getData() == null) {
                        return;
                    }

                    final UpdateEntity updateEntity = entity.getData();
                    int currentVersionCode = AppUtils.getAppVersionCode();
                    // Versions listed in notdown never get the dialog. Installed 12 with notdown
                    // [11, 12] returns here even if the server offers 13.
                    if (entity.getNotdown() != null && entity.getNotdown().contains(currentVersionCode)) {
                        Log.i("MainActivity", "当前版本 " + currentVersionCode + " 在黑名单中，不显示更新弹窗");
                        return;
                    }

                    // 检查版本号
                    if (updateEntity.getAppVersionCode() > currentVersionCode) {
                        // The server's msg becomes the dialog text. showUpdateDialogOnUi uses a
                        // default text when it is null or empty.
                        final String message = entity.getMsg();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialogOnUi(updateEntity, message);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Parse failures on this path are only logged, and no dialog appears.
                    Log.e("MainActivity", "解析更新信息失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * <p>
     * 显示自定义更新弹窗
     */
    public final void showUpdateDialogOnUi(final UpdateEntity update, String upDataTips) {
        // 使用Dialog实现自定义更新页
        forceUpdate = update.isForceUpdate();
        // Builds a new Dialog on every call. updateDialog and the view fields then point at the
        // newest one.
        updateDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        updateDialog.setContentView(R.layout.dialog_update);

        // 设置Dialog属性 - 强制更新时点击外部不能取消
        updateDialog.setCancelable(!forceUpdate);
        // Back and outside touches close the dialog only when the update is not forced.
        updateDialog.setCanceledOnTouchOutside(!forceUpdate);

        // 设置窗口大小
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(updateDialog.getWindow().getAttributes());
        // Sets the dialog to 85% of the screen width; on a 1080 px wide screen that is 918 px.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
        updateDialog.getWindow().setAttributes(lp);

        // 设置更新内容
        TextView tvContent = updateDialog.findViewById(R.id.tv_update_content);
        String content = "发现新版本";
        if (upDataTips != null && !upDataTips.isEmpty()) {
            content = upDataTips;
        }
        tvContent.setText(content);

        // 初始化进度条视图
        updateProgressLayout = updateDialog.findViewById(R.id.layout_progress);
        updateButtonsLayout = updateDialog.findViewById(R.id.layout_buttons);
        updateProgressBar = updateDialog.findViewById(com.velrilio.adscope.R.id.progress_bar);
        updateProgressText = updateDialog.findViewById(R.id.tv_progress);

        // 存储下载URL
        updateDownloadUrl = update.getDownLoadUrl();

        // 强制更新时隐藏取消按钮
        Button btnCancel = updateDialog.findViewById(R.id.btn_cancel);
        if (update.isForceUpdate()) {
            // A forced update hides its cancel button. Otherwise the button only dismisses the
            // dialog.
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            });
        }

        updateDialog.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示进度条视图，隐藏按钮
                updateProgressLayout.setVisibility(View.VISIBLE);
                updateButtonsLayout.setVisibility(View.GONE);

                // 启动假进度条动画
                startFakeProgress();

                // startFakeProgress only posts its first tick, so progressStopped is reset here
                // before that tick runs. A stop left over from an earlier attempt therefore cannot
                // end the new animation.
                updateClickTime = System.currentTimeMillis();
                progressStopped = false;

                // 开始下载
                downloadFile(updateDownloadUrl);
            }
        });
        updateDialog.show();
    }

    /**
     * 启动假进度条动画
     */
    public final void startFakeProgress() {
        // Animates the bar from 0 toward 90 in steps of 1 with a random 30–79 ms pause each, about
        // 2.7 to 7.1 seconds in total. It then holds at 90 and never reaches 100 on its own.
        if (updateProgressBar != null) {
            updateProgressBar.setProgress(0);
        }

        // 创建Handler用于更新进度
        Handler progressHandler = new Handler();
        Runnable progressRunnable = new Runnable() {
            // 当前模拟进度
            public int progress = 0;
            // 每次增加的进度
            public final int step = 1;

            @Override
            public void run() {
                // 如果进度已停止，不再更新
                if (progressStopped) {
                    return;
                }

                // Stops rescheduling at 90. Each earlier tick updates the bar and the text, for
                // example "正在下载: 45%".
                if (progress < 90) {
                    progress += step; // 每次增加1%

                    // 更新进度条
                    if (updateProgressBar != null) {
                        updateProgressBar.setProgress(progress);
                    }
                    if (updateProgressText != null) {
                        updateProgressText.setText("正在下载: " + progress + "%");
                    }

                    // 随机延迟30-80ms，模拟真实下载速度变化
                    long delay = 30 + (long) (Math.random() * 50);
                    // Math.random() * 50 lies in [0, 50), so the delay is 30 to 79 ms.
                    progressHandler.postDelayed(this, delay);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the WebView resumes and pauses together with the activity.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while the connection is bound, so unbindService is not called on a
        // connection that was never bound.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Clears each static listener only if it is a bridge of this activity. A newer activity's
        // bridge that has replaced it keeps receiving events.
        if (DownFileService.listener instanceof JsBridge && ((JsBridge) DownFileService.listener).activity() == this) {
            DownFileService.listener = null;
        }
        if (LegacyDownloadService.listener instanceof LegacyJsBridge
                && ((LegacyJsBridge) LegacyDownloadService.listener).activity() == this) {
            LegacyDownloadService.listener = null;
        }

        // isFinishing separates a real exit from a recreation such as rotation. Only on a real
        // exit is the started audio service stopped.
        if (isFinishing()) {
            // 退出时停止服务
            stopService(new Intent(this, AudioPlayService.class));
        }
    }

}

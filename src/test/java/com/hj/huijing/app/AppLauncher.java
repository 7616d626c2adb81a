package com.hj.huijing.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.hj.huijing.service.AudioPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric: builds MainActivity through its lifecycle with the
 * real AppConfig, prints what its web view loaded and the JavaScript interfaces it
 * registered, then ends. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        bindAudioServiceForReal();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf((android.webkit.WebView) activity.webView.getChildAt(0));
        System.out.println("MainActivity started: " + activity.getLocalClassName());
        System.out.println("Loaded URL: " + web.getLastLoadedUrl());
        for (String name : new String[]{"android", "dysdk"}) {
            Object bridge = web.getJavascriptInterface(name);
            System.out.println("JavaScript interface '" + name + "': "
                    + (bridge == null ? "none" : bridge.getClass().getName()));
        }
        controller.pause().stop().destroy();
        System.out.println("MainActivity finished.");
    }

    /** Robolectric binds services with no binder; hand it the real service's binder. */
    static AudioPlayService bindAudioServiceForReal() {
        AudioPlayService service = Robolectric.buildService(AudioPlayService.class).create().get();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioPlayService.class),
                new ComponentName(app, AudioPlayService.class), service.onBind(null));
        return service;
    }
}

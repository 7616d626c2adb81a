package com.hj.huijing.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hj.huijing.service.AudioPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity (its audio service bound) and shows it as the page sees it: its bridges and what reaches it. */
final class PageHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final android.webkit.WebView page;

    PageHarness() {
        // Robolectric binds services with no binder; hand it the real service's binder.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Without this, binding would hand the activity no binder. A created AudioPlayService
        // supplies the real one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayService.class),
                new ComponentName(app, AudioPlayService.class),
                Robolectric.buildService(AudioPlayService.class).create().get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The page WebView is child 0 of the activity's webView container.
        page = (android.webkit.WebView) activity.webView.getChildAt(0);
        // Runs work posted during setup. Started activities are then cleared, so tests see only
        // their own.
        idle();
        shadowOf(activity).clearNextStartedActivities();
    }

    /** The text of the latest toast, read from the message view it shows. */
    static String latestToastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when there is no toast, or when the toast has no view to read from.
        if (toast == null || toast.getView() == null) {
            return null;
        }
        TextView message = toast.getView().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    MainActivity.JsBridge android() {
        // "android" and "dysdk" are the JavaScript names under which the page reaches each bridge.
        return (MainActivity.JsBridge) web().getJavascriptInterface("android");
    }

    MainActivity.LegacyJsBridge dysdk() {
        return (MainActivity.LegacyJsBridge) web().getJavascriptInterface("dysdk");
    }

    ShadowWebView web() {
        return shadowOf(page);
    }

    /** The last javascript: URL loaded into the page, after posted work has run. */
    String lastUrl() {
        idle();
        return web().getLastLoadedUrl();
    }

    /** The JSON argument of the last page function call made through evaluateJavascript. */
    JsonObject lastCall(String function) {
        idle();
        String js = web().getLastEvaluatedJavascript();
        String prefix = "javascript:" + function + "(";
        // Fails, showing the actual string, unless it reads "javascript:fn(...)". The text between
        // the parentheses must then parse as a JSON object.
        assertTrue(js, js != null && js.startsWith(prefix) && js.endsWith(")"));
        return JsonParser.parseString(js.substring(prefix.length(), js.length() - 1)).getAsJsonObject();
    }

    /** Clicks the view under root that shows text (an ad's close word). */
    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view showing " + text, view != null);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // contentEquals also matches styled CharSequence text, not only plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth-first in child order, and the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        // Runs only the main looper. Work on other threads or loopers is not run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

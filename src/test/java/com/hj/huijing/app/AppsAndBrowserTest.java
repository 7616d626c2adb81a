/*
 * Checks the app-launch, install-check and browser calls of both bridges against Robolectric's
 * package manager and the activity's record of started intents. installOther registers a package
 * with a launcher activity, so calls naming it resolve, while nothing is registered under the
 * missing name. Each assertion takes the next started intent in turn, so the calls must stay in
 * the order written.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppsAndBrowserTest {
    private static final String OTHER = "com.example.other";
    private static final String MISSING = "com.example.missing";
    private final PageHarness h = new PageHarness();
    /**
     * The shadow queues every intent the activity starts. getNextStartedActivity removes one per
     * call and returns null when none is left.
     */
    private final ShadowActivity started = shadowOf(h.activity);

    private ComponentName installOther() {
        ComponentName launcher = new ComponentName(OTHER, OTHER + ".Main");
        ShadowPackageManager pm = shadowOf(h.activity.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter gives the package a launcher entry, which is the component
        // the assertions below expect the bridges to start.
        pm.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    @Test
    public void launchersStartTheInstalledApp() throws Exception {
        ComponentName launcher = installOther();
        h.android().OpenAPP(OTHER);
        assertEquals(launcher, started.getNextStartedActivity().getComponent());
        h.dysdk().startAnotherApp(OTHER);
        assertEquals(launcher, started.getNextStartedActivity().getComponent());
        h.android().startApp(OTHER);
        Intent intent = started.getNextStartedActivity();
        assertEquals(launcher, intent.getComponent());
        // Only startApp is checked for FLAG_ACTIVITY_NEW_TASK. Masking with that flag keeps other
        // flags out of the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void startAppToastsForEmptyOrMissingPackage() {
        h.android().startApp("");
        assertEquals("包名为空", PageHarness.latestToastText());
        h.dysdk().startApp(MISSING);
        // The missing-package toast is read only after PageHarness.idle(), while the empty-name
        // toast above is read at once.
        PageHarness.idle();
        assertEquals("该应用不存在！请稍后再试", PageHarness.latestToastText());
        h.android().OpenAPP(MISSING);
        // OpenAPP with a missing package must start nothing at all.
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void installChecksAnswerThePage() {
        installOther();
        h.android().CheckInstall(OTHER);
        assertEquals("javascript:CheckInstall_Return(1)", h.lastUrl());
        // CheckInstall also leaves the package name in the activity's currentDownloadUrl.
        assertEquals(OTHER, h.activity.currentDownloadUrl);
        h.dysdk().CheckInstall(MISSING);
        assertEquals("javascript:CheckInstall_Return(0)", h.lastUrl());

        h.android().CheckAppIsInstall(OTHER);
        assertEquals("javascript:CheckAppCallback('" + OTHER + "')", h.lastUrl());
        h.dysdk().CheckAppIsInstall(MISSING);
        assertEquals("javascript:CheckAppNoInstall('" + MISSING + "')", h.lastUrl());

        // checkAppInstalled returns 1 or 0 to the caller directly, with no javascript: call into
        // the page.
        assertEquals(1, h.android().checkAppInstalled(OTHER));
        assertEquals(0, h.dysdk().checkAppInstalled(MISSING));
    }

    @Test
    public void browserOpensUrlOutsideTheApp() {
        h.android().Browser("https://example.com/a");
        Intent intent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/a"), intent.getData());

        h.dysdk().openBrowser("https://example.com/b");
        intent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/b"), intent.getData());

        h.android().openBrowser("");
        assertEquals("传入的地址为空", PageHarness.latestToastText());
        h.android().Browser("");
        // An empty URL must start no activity, whether it arrives through openBrowser or Browser.
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void openTaojinShowsTheUrlOnTheSecondScreen() {
        h.android().openTaojin("https://example.com/taojin");
        Intent intent = started.getNextStartedActivity();
        assertEquals(H5ActivityOpt.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.com/taojin", intent.getStringExtra("url_key"));

        // The intent captured above builds a real H5ActivityOpt, whose webView holds the platform
        // WebView as child 0. Its last loaded URL shows that the url_key extra reached the page.
        H5ActivityOpt second = Robolectric.buildActivity(H5ActivityOpt.class, intent).setup().get();
        android.webkit.WebView page = (android.webkit.WebView) second.webView.getChildAt(0);
        assertEquals("https://example.com/taojin", shadowOf(page).getLastLoadedUrl());
    }
}

/*
 * Tests the download paths of both bridges against a mock web server. Each test queues responses,
 * launches the activity, makes a bridge call, runs the download service that call started where
 * there is one, and waits until an install intent appears or the page receives the expected call.
 * Progress is read from the recorded javascript: calls in page. Failure shows as a -1 progress and
 * a toast. Refusal shows as no started download service and no server request.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.hj.huijing.service.DownFileService;

import legacy.LegacyDownloadService;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {
    /**
     * Passed to CheckInstall first; the setProgress calls of the following InstallAPP carry this
     * package name.
     */
    private static final String PKG = "com.example.game";

    /** Whether the page got call(args + n) for some n in 1..99. */
    private boolean pageGotPartial(String call) {
        // With call "setProgress('com.example.game'," the page string
        // "javascript:setProgress('com.example.game',42)" matches because the rest is "42)"; a
        // rest of "100)" or "0)" fails the regex, so start and end reports do not count.
        return page.stream().anyMatch(js -> js.startsWith("javascript:" + call)
                && js.substring(("javascript:" + call).length()).matches("[1-9][0-9]?\\)"));
    }

    private String lastPageCall() {
        // Assumes at least one call was recorded; on an empty list get(-1) throws.
        return page.get(page.size() - 1);
    }

    @Test
    public void installAppReportsProgressUnderThePackageAndInstalls() {
        server.enqueue(apk(64 * 1024));
        launch();
        js(() -> h.android().CheckInstall(PKG));
        js(() -> h.android().InstallAPP(url("/game.apk")));
        // InstallAPP goes through DownFileService, which the test runs itself; downloadAndInstall
        // further down needs no service step.
        runStartedService(DownFileService.class);
        waitFor("install", this::installed);

        assertTrue(pageGot("CheckInstall_Return(0)"));
        assertTrue(page.toString(), pageGotPartial("setProgress('" + PKG + "',"));
        // The final call is exactly 100, so nothing reaches the page after the completed report.
        assertEquals("javascript:setProgress('" + PKG + "',100)", lastPageCall());
        assertTrue(install().getData().toString().endsWith("/game.apk"));
    }

    @Test
    public void downloadApkFileReportsUnderItsIdAndInstallsOnlyInMode1() {
        server.enqueue(apk(64 * 1024));
        // One response per downloadApkFile call, in order: 64 KiB for id 7 in mode 1, then 1 KiB
        // for id 8 in mode 0.
        server.enqueue(apk(1024));
        launch();
        js(() -> h.android().downloadApkFile(7, 1, url("/a.apk")));
        runStartedService(DownFileService.class);
        waitFor("install", this::installed);
        // The finish listener gets the id and the quoted absolute path of the saved file.
        assertTrue(lastPageCall(), lastPageCall().matches("javascript:downloadApkFileFinishListener\\(7,'/.+'\\)"));
        assertTrue(page.toString(), pageGotPartial("downloadApkFileProcessListener(7,"));
        assertTrue(install().getData().toString().endsWith("/a.apk"));

        js(() -> h.android().downloadApkFile(8, 0, url("/b.apk")));
        runStartedService(DownFileService.class);
        waitFor("finish", () -> lastPageCall().startsWith("javascript:downloadApkFileFinishListener(8,"));
        // Mode 0 still downloads and reports finish, but the install count stays at the one from
        // mode 1.
        assertEquals(1, installs.size());
    }

    @Test
    public void dysdkInstallAppReportsProgressUnderThePackageAndInstalls() {
        server.enqueue(apk(64 * 1024));
        launch();
        js(() -> h.dysdk().CheckInstall(PKG));
        js(() -> h.dysdk().InstallAPP(url("/legacy.apk")));
        runStartedService(LegacyDownloadService.class);
        waitFor("install", this::installed);

        assertTrue(pageGot("CheckInstall_Return(0)"));
        assertTrue(page.toString(), pageGotPartial("setProgress('" + PKG + "',"));
        assertEquals("javascript:setProgress('" + PKG + "',100)", lastPageCall());
        assertTrue(install().getData().toString().endsWith("/legacy.apk"));
    }

    @Test
    public void downloadAndInstallReportsOnProgressAndInstallsOnlyApks() {
        server.enqueue(apk(64 * 1024));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("hello"));
        launch();
        String apkUrl = url("/tool.apk");
        js(() -> h.android().downloadAndInstall(apkUrl, "onDone"));
        waitFor("install", this::installed);
        // Matches an intermediate onProgress(url, received, total) with total 65536; the contains
        // check drops the completed "65536,65536" form, which the regex alone would accept.
        assertTrue(page.toString(), page.stream().anyMatch(js -> js.matches(
                "javascript:onProgress\\('" + apkUrl + "',[1-9][0-9]{0,4},65536\\)") && !js.contains(",65536,")));
        assertTrue(pageGot("onProgress('" + apkUrl + "',65536,65536)"));
        assertTrue(install().getData().toString().endsWith("/tool.apk"));

        String txtUrl = url("/notes.txt");
        js(() -> h.android().download(txtUrl));
        // The 5-byte "hello" body yields received and total both 5; being text, it must not add an
        // install.
        waitFor("progress", () -> pageGot("onProgress('" + txtUrl + "',5,5)"));
        settle();
        assertEquals(1, installs.size());
    }

    @Test
    public void emptyDownloadUrlsAreRefused() {
        launch();
        js(() -> h.android().InstallAPP(""));
        waitFor("toast", () -> PageHarness.latestToastText() != null);
        assertEquals("下载地址出错", PageHarness.latestToastText());
        js(() -> h.dysdk().InstallAPP(null));
        js(() -> h.android().downloadApkFile(3, 1, ""));
        // Three toasts: InstallAPP(""), dysdk InstallAPP(null) and downloadApkFile with an empty
        // URL.
        waitFor("toasts", () -> ShadowToast.shownToastCount() == 3);

        js(() -> h.dysdk().downloadAndInstall("", "onDone"));
        waitFor("toast", () -> ShadowToast.shownToastCount() == 4);
        // The dysdk downloadAndInstall refusal uses a different message from InstallAPP's.
        assertEquals("下载地址为空", PageHarness.latestToastText());

        Intent started;
        // Drains every service start recorded by the application; none may be a download service,
        // and the zero request count confirms nothing was fetched.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.toString(), started.getComponent().getClassName().contains("Down"));
        }
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void lackingStoragePermissionAsksForItBeforeDownloading() {
        // Makes the app see API level 30, where it checks for storage permission before
        // downloading.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        launch();
        js(() -> h.dysdk().InstallAPP(url("/legacy.apk")));
        waitFor("dysdk dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The dysdk bridge's dialog is dismissed so the android bridge's dialog can be counted as
        // the second one shown.
        ShadowDialog.getLatestDialog().dismiss();
        js(() -> h.android().InstallAPP(url("/game.apk")));
        waitFor("dialog", () -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("你还未获取存储权限哦，现在去获取？", shadowOf(dialog).getMessage().toString());
        // Accepting opens the app-details settings screen, and the download still never reaches
        // the server.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("settings", () -> startedActivities.stream()
                .anyMatch(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedDownloadReportsMinusOneAndToasts() {
        // A 404 for the APK must give setProgress(-1) under the checked package, the failure toast
        // and no install.
        server.enqueue(new MockResponse().setResponseCode(404));
        launch();
        js(() -> h.android().CheckInstall(PKG));
        js(() -> h.android().InstallAPP(url("/missing.apk")));
        runStartedService(DownFileService.class);
        waitFor("error", () -> pageGot("setProgress('" + PKG + "',-1)"));
        assertEquals("下载失败", PageHarness.latestToastText());
        assertFalse(installed());
    }
}

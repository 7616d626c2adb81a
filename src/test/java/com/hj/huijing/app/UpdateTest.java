/*
 * Tests the two update checks made at launch against a mock server. The warning check POSTs the
 * app's version and shows a "版本更新" alert together with a warning overlay. The dialog check GETs an
 * answer whose data gives the new version, download URL and forced flag; its notdown list can
 * suppress the dialog. The dialog's update button downloads and installs the APK, and a failed
 * forced download restores the buttons.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jiahui.health.app.qwef.R;

import helper.AppConfig;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

    /**
     * notdown is raw JSON text: answer("ok", false, "null") gives
     * {"msg":"ok","notdown":null,"data":{"appVersionCode":2,"downLoadUrl":"<server>/app-v2.apk","forceUpdate":false}}.
     * msg is not escaped, so it must not contain quotes.
     */
    private String answer(String msg, boolean force, String notdown) {
        return "{\"msg\":\"" + msg + "\",\"notdown\":" + notdown + ",\"data\":{\"appVersionCode\":2,"
                + "\"downLoadUrl\":\"" + url("/app-v2.apk") + "\",\"forceUpdate\":" + force + "}}";
    }

    /**
     * Waits for any dialog, since the update dialog is not an AlertDialog.
     */
    private Dialog updateDialog() {
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateWarningPostsVersionAndShowsUpdater() throws Exception {
        server.enqueue(json(answer("ok", false, "null")));
        AppConfig.updateWarnUrl = url("/warn");
        launch();
        waitFor("update warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        RecordedRequest post = server.takeRequest();
        assertEquals("POST /warn", post.getMethod() + " " + post.getPath());
        assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
        JsonObject version = JsonParser.parseString(post.getBody().readUtf8()).getAsJsonObject();
        // The version of the app under test: code 1, name "1.0".
        assertEquals(1, version.get("versionCode").getAsInt());
        assertEquals("1.0", version.get("versionName").getAsString());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        // The warning overlay is shown while the alert is open, and the negative button hides it
        // again.
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.fl_update_warn).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("cancel", () -> true);
        assertEquals(View.GONE, h.activity.findViewById(R.id.fl_update_warn).getVisibility());
    }

    @Test
    public void updateDialogShowsMessageDownloadsAndInstalls() throws Exception {
        // An empty notdown list does not suppress the dialog.
        server.enqueue(json(answer("修复了若干问题", false, "[]")));
        server.enqueue(apk(64 * 1024));
        AppConfig.updateDialogUrl = url("/check");
        launch();
        Dialog dialog = updateDialog();
        RecordedRequest check = server.takeRequest();
        assertEquals("GET /check", check.getMethod() + " " + check.getPath());
        assertEquals("修复了若干问题", ((TextView) dialog.findViewById(R.id.tv_update_content)).getText().toString());

        dialog.findViewById(R.id.btn_update).performClick();
        // Tapping update swaps the button row for the progress layout.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_progress).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_buttons).getVisibility());
        waitFor("install", this::installed);

        assertEquals("/app-v2.apk", server.takeRequest().getPath());
        assertTrue(install().getData().toString().endsWith("app-v2.apk"));
        // After the download the progress bar reads 100 and the dialog is gone.
        assertEquals(100, h.activity.updateProgressBar.getProgress());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void blacklistedVersionGetsNoUpdateDialog() {
        // The list contains 1, the app's version code, so no dialog appears; the log line shows
        // the answer was handled before the absence is checked.
        server.enqueue(json(answer("修复了若干问题", false, "[5,1]")));
        AppConfig.updateDialogUrl = url("/check");
        launch();
        waitFor("update answer", () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("更新接口返回")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedForcedDownloadBringsTheButtonsBack() {
        // Empty msg falls back to "发现新版本"; forceUpdate true makes the dialog non-cancelable with
        // no cancel button; [5] does not contain version 1.
        server.enqueue(json(answer("", true, "[5]")));
        // The APK request fails with 500.
        server.enqueue(new MockResponse().setResponseCode(500));
        AppConfig.updateDialogUrl = url("/check");
        launch();
        Dialog dialog = updateDialog();
        assertEquals("发现新版本", ((TextView) dialog.findViewById(R.id.tv_update_content)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());

        dialog.findViewById(R.id.btn_update).performClick();
        waitFor("failure toast", () -> "下载失败".equals(PageHarness.latestToastText()));
        // On failure the buttons return and the dialog stays open, so a forced update can be
        // retried.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_buttons).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_progress).getVisibility());
        assertTrue(dialog.isShowing());
        assertFalse(installed());
    }
}

/*
 * Tests the page's file-chooser path. The WebView's chrome client is asked to show a chooser with
 * a callback that records answers. The test then checks the GET_CONTENT request with code 0 and
 * feeds a result back to the activity. The picked Uri, or null on cancel, must reach the callback
 * exactly once, and the activity must drop its stored callback afterwards.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private final PageHarness h = new PageHarness();
    /**
     * answers::add serves as the ValueCallback<Uri[]>, so each delivery adds one entry, which may
     * be null.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    private ShadowActivity.IntentForResult openChooser() {
        // The file chooser params are null; the client must still accept the request by returning
        // true.
        assertTrue(h.web().getWebChromeClient().onShowFileChooser(h.page, answers::add, null));
        ShadowActivity.IntentForResult request = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        return request;
    }

    @Test
    public void pickedFileReachesThePage() {
        Uri picked = Uri.parse("content://media/external/images/1");
        // receiveResult routes the result to the activity's onActivityResult; the single data Uri
        // becomes a one-element array.
        shadowOf(h.activity).receiveResult(openChooser().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        // The stored callback is cleared once answered, so a later result cannot reach a callback
        // already used.
        assertNull(h.activity.multiUploadCallback);
    }

    @Test
    public void cancelledChooserAnswersNull() {
        shadowOf(h.activity).receiveResult(openChooser().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        // A cancelled chooser answers null rather than an empty array.
        assertNull(answers.get(0));
        assertNull(h.activity.multiUploadCallback);
    }
}

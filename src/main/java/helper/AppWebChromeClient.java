/*
 * Connects the WebView's page progress and file-upload requests to MainActivity. Progress shows,
 * updates and hides the activity's progress bar. An upload request stores the page's callback in
 * one of the activity's fields and starts a system content picker with request code 0. If no
 * picker app exists, the field is cleared and the callback gets null at once.
 */
package helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.hj.huijing.app.MainActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

public class AppWebChromeClient extends WebChromeClient {
    private static final String TAG = "AppWebChromeClient";
    private final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (activity.pageProgressBar == null) {
            return;
        }
        // Progress 100 hides the bar; a value such as 40 shows it at 40.
        if (newProgress >= 100) {
            activity.pageProgressBar.setVisibility(View.GONE);
        } else {
            activity.pageProgressBar.setVisibility(View.VISIBLE);
            activity.pageProgressBar.setProgress(newProgress);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A still-pending earlier request is answered with null before it is replaced, so it ends
        // as cancelled instead of being dropped unanswered.
        if (activity.multiUploadCallback != null) {
            activity.multiUploadCallback.onReceiveValue(null);
        }
        activity.multiUploadCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
        if (!openPicker(acceptTypes)) {
            activity.multiUploadCallback = null;
            filePathCallback.onReceiveValue(null);
        }
        // Returning true tells the WebView this client owns the callback, including when no picker
        // could be started.
        return true;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        if (activity.uploadCallback != null) {
            activity.uploadCallback.onReceiveValue(null);
        }
        activity.uploadCallback = uploadFile;
        if (!openPicker(acceptType == null ? null : acceptType.split(","))) {
            activity.uploadCallback = null;
            uploadFile.onReceiveValue(null);
        }
    }

    private boolean openPicker(String[] acceptTypes) {
        List<String> types = new ArrayList<>();
        if (acceptTypes != null) {
            for (String type : acceptTypes) {
                if (type != null && type.trim().contains("/")) {
                    types.add(type.trim());
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        try {
            activity.startActivityForResult(intent, 0);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no file picker: " + TextUtils.join(",", types));
            return false;
        }
    }
}

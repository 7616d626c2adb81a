/*
 * Turns FileDownloader handler messages into changes on MainActivity's update dialog, working
 * directly on that activity's public fields. Progress messages move the bar and text. A finish
 * message shows completion, may pass the file to AppHelper.installApk, and closes the dialog
 * unless the update is forced. An error message hides the progress row, brings the buttons back
 * and shows a toast. Each of these three messages sets progressStopped.
 */
package com.hj.huijing.app;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.util.ToastUtils;

import helper.AppHelper;

import java.io.File;

import tools.FileDownloader;

public class UpdateDownloadCallback implements Handler.Callback {
    private final MainActivity activity;

    public UpdateDownloadCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case FileDownloader.MSG_PROGRESS:
                // arg1 is the amount done and arg2 the total; a total of zero or less is dropped,
                // which also avoids dividing by zero.
                if (msg.arg2 > 0) {
                    activity.progressStopped = true;
                    // The long multiply keeps arg1 * 100 from overflowing int on large files, e.g.
                    // 5,000,000 of 20,000,000 gives 25.
                    showProgress((int) (msg.arg1 * 100L / msg.arg2), null);
                }
                break;
            case FileDownloader.MSG_FINISH:
                activity.progressStopped = true;
                showProgress(100, "下载完成");
                if (msg.obj instanceof File && !FileDownloader.isApk((File) msg.obj)) {
                    AppHelper.installApk(activity, (File) msg.obj);
                }
                // A forced update leaves the dialog showing after the download finishes.
                if (!activity.forceUpdate && activity.updateDialog != null && activity.updateDialog.isShowing()) {
                    activity.updateDialog.dismiss();
                }
                break;
            case FileDownloader.MSG_ERROR:
                activity.progressStopped = true;
                Log.e("UpdateDownloadCallback", "update download failed: " + msg.obj);
                // Each view is null-checked, so a missing view is just skipped.
                if (activity.updateProgressLayout != null) {
                    activity.updateProgressLayout.setVisibility(View.GONE);
                }
                if (activity.updateButtonsLayout != null) {
                    activity.updateButtonsLayout.setVisibility(View.VISIBLE);
                }
                ToastUtils.showShort("下载失败");
                break;
            default:
                break;
        }
        // Returning true for every message, unknown ones included, means the Handler's own
        // handleMessage is never called.
        return true;
    }

    /**
     * With null text it shows "正在下载: " plus the percent, e.g. 40 gives "正在下载: 40%"; otherwise the
     * given text replaces it.
     */
    private void showProgress(int percent, String text) {
        if (activity.updateProgressBar != null) {
            activity.updateProgressBar.setProgress(percent);
        }
        if (activity.updateProgressText != null) {
            activity.updateProgressText.setText(text != null ? text : "正在下载: " + percent + "%");
        }
    }
}

/*
 * Replacement for DownloadBuilder of the update-dialog library the app was
 * built with. setForceUpdateListener sets the force-update listener,
 * setOnCancelListener the cancel listener, and executeMission(context) shows
 * the update dialog: title, text,
 * a "下载" button and, unless the update is forced, a "取消" button. Cancelling
 * calls the cancel listener; a forced dialog cannot be cancelled and pressing
 * back calls the force-update listener. "下载" downloads the APK with OkHttp
 * into the app's external-files folder (the cache folder when there is none),
 * shows the progress in the dialog and then starts the system installer
 * through the app's FileProvider.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.allenliu.versionchecklib.callback.OnCancelListener;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadBuilder {

    private static final String TAG = "UpdateDialog";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String DEFAULT_APK_NAME = "update.apk";

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final UIData uiData;
    private ForceUpdateListener forceUpdateListener;
    private OnCancelListener cancelListener;
    private Call downloadCall;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData == null ? UIData.create() : uiData;
    }

    /**
     * Makes the update forced; listener is called when the user tries to leave it.
     */
    public DownloadBuilder setForceUpdateListener(ForceUpdateListener listener) {
        this.forceUpdateListener = listener;
        return this;
    }

    /**
     * Listener called when the user cancels the dialog.
     */
    public DownloadBuilder setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    /**
     * Shows the update dialog.
     */
    public void executeMission(final Context context) {
        final boolean forced = forceUpdateListener != null;
        final String content = uiData.content == null ? "" : uiData.content;

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(uiData.title)
                .setMessage(content)
                .setPositiveButton("下载", null)
                .setCancelable(!forced);
        if (!forced) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        if (forced) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP && forceUpdateListener != null) {
                        forceUpdateListener.onShouldForceUpdate();
                    }
                    return true;
                }
            });
        } else {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancel();
                }
            });
        }
        dialog.show();

        final Button downloadButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(context, dialog, downloadButton, forced);
            }
        });
    }

    private void cancel() {
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /**
     * The APK is fetched with OkHttp in the app's own process, and progress shows only in the
     * dialog's message, unlike the library, which downloads in its own service and shows a
     * notification by default.
     */
    private void download(Context context, final AlertDialog dialog, final Button button, final boolean forced) {
        String url = uiData.downloadUrl;
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, "Bad download url: " + url, e);
            dialog.setMessage("下载地址出错");
            return;
        }

        final Context appContext = context.getApplicationContext();
        final File apk = new File(downloadFolder(appContext), apkName(url));
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        button.setEnabled(false);
        dialog.setMessage("正在下载: 0%");

        final Call call = CLIENT.newCall(request);
        downloadCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                failed(mainHandler, c, dialog, button, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    save(body, apk, mainHandler, dialog);
                } catch (IOException e) {
                    failed(mainHandler, c, dialog, button, e);
                    return;
                }
                Log.i(TAG, "Downloaded " + apk);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadCall = null;
                        if (!forced) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else if (dialog.isShowing()) {
                            dialog.setMessage("下载完成");
                            button.setEnabled(true);
                        }
                        install(appContext, apk);
                    }
                });
            }
        });
    }

    private static void save(ResponseBody body, File apk, Handler mainHandler, final AlertDialog dialog)
            throws IOException {
        File part = new File(apk.getPath() + ".part");
        long total = body.contentLength();
        long done = 0;
        int lastPercent = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (total > 0) {
                    final int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing()) {
                                    dialog.setMessage("正在下载: " + percent + "%");
                                }
                            }
                        });
                    }
                }
            }
        }
        if (apk.exists() && !apk.delete()) {
            throw new IOException("Cannot replace " + apk);
        }
        if (!part.renameTo(apk)) {
            throw new IOException("Cannot write " + apk);
        }
    }

    private void failed(Handler mainHandler, Call call, final AlertDialog dialog, final Button button,
                        IOException e) {
        if (call.isCanceled()) {
            return;
        }
        Log.e(TAG, "Download failed: " + call.request().url(), e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadCall = null;
                if (dialog.isShowing()) {
                    dialog.setMessage("下载失败，请重试");
                    button.setEnabled(true);
                }
            }
        });
    }

    private static File downloadFolder(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            folder = context.getCacheDir();
        }
        return folder;
    }

    private static String apkName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || !name.endsWith(".apk")) {
            return DEFAULT_APK_NAME;
        }
        return name;
    }

    private static void install(Context context, File apk) {
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME_TYPE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Log.e(TAG, "Cannot install " + apk, e);
        }
    }
}

/*
 * Downloads a URL into app storage on a worker thread and reports to an optional Handler.
 * MSG_PROGRESS carries bytes done and total in arg1 and arg2, plus a read-only map of the URL and
 * JS callback. The end is marked by MSG_FINISH with the File or MSG_ERROR with the exception.
 * fetch() streams the body into a uniquely named .part file and renames it to the final name only
 * after the whole body has arrived. A downloaded APK is then handed to AppHelper.installApk on the
 * main thread.
 */
package tools;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import helper.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloader {
    public static final int MSG_PROGRESS = 1;
    public static final int MSG_FINISH = 2;
    public static final int MSG_ERROR = 3;

    private static final String TAG = "FileDownloader";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Progress step used when the server sends no length. A 1 MiB body crosses steps 0 through 4,
     * so the streaming loop sends five progress messages.
     */
    private static final long UNKNOWN_SIZE_STEP = 256 * 1024;
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface ProgressListener {
        void onProgress(long current, long total);
    }

    public static void download(final Context ctx, final String url, final String jsCallback, final Handler handler) {
        Map<String, String> map = new HashMap<>();
        map.put("downloadUrl", url);
        if (jsCallback != null) {
            map.put("jsCallback", jsCallback);
        }
        // One read-only map object travels with every progress message of this download.
        final Map<String, String> info = Collections.unmodifiableMap(map);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = fetch(ctx, url, new ProgressListener() {
                        private int lastPercent = -1;
                        private long lastStep = -1;

                        @Override
                        public void onProgress(long current, long total) {
                            if (total > 0) {
                                // current * 100 is computed as a long, so large files do not
                                // overflow it. For example, 5,000,000 of 20,000,000 bytes gives
                                // 25, and later reads that still give 25 send nothing.
                                int percent = (int) (current * 100 / total);
                                if (percent == lastPercent) {
                                    return;
                                }
                                lastPercent = percent;
                            } else {
                                long step = current / UNKNOWN_SIZE_STEP;
                                if (step == lastStep) {
                                    return;
                                }
                                lastStep = step;
                            }
                            // Counts are capped at Integer.MAX_VALUE to fit the message's int
                            // arguments, so files past 2 GiB report the cap instead of wrapping
                            // negative.
                            send(handler, MSG_PROGRESS, (int) Math.min(current, Integer.MAX_VALUE),
                                    (int) Math.min(total, Integer.MAX_VALUE), info);
                        }
                    });
                    // The finish message is sent before the install is posted.
                    send(handler, MSG_FINISH, 0, 0, file);
                    if (isApk(file)) {
                        AppHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                AppHelper.installApk(ctx, file);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "download failed: " + url, e);
                    send(handler, MSG_ERROR, 0, 0, e);
                }
            }
        }, TAG).start();
    }

    public static File fetch(Context ctx, String url, ProgressListener listener) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the Response, and with it the body, on every path, including
        // the thrown errors.
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // getExternalFilesDir returns null when shared storage is unavailable, and the
            // internal cache directory is used then.
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) {
                dir = ctx.getCacheDir();
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            String name = fileName(request, body.contentType());
            File file = new File(dir, name);
            // The nanoTime suffix keeps two downloads of the same name from writing into one
            // partial file.
            File part = new File(dir, name + "." + System.nanoTime() + ".part");
            // contentLength is -1 when the server sent no length, which puts the listener on its
            // step-based branch.
            long total = body.contentLength();
            long current = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    listener.onProgress(current, total);
                }
            } catch (IOException e) {
                // A failed read or write removes the partial file before the error propagates.
                part.delete();
                throw e;
            }
            // When the length was unknown, this last report passes current as the total as well,
            // so the listener computes 100 percent.
            listener.onProgress(current, total > 0 ? total : current);
            // If the rename fails, the part file is deleted and the whole download is treated as
            // failed.
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("cannot write " + file);
            }
            return file;
        }
    }

    public static boolean isApk(File file) {
        return file != null && file.getName().toLowerCase(Locale.US).endsWith(".apk");
    }

    /**
     * Takes the last URL path segment and replaces \ / : * ? " < > | with underscores. It falls
     * back to "download" when that leaves nothing, and appends .apk when the body's content type
     * is the Android package type. For example, /files/app served as an APK becomes app.apk, while
     * /dir/ ends in an empty segment and becomes download.
     */
    private static String fileName(Request request, MediaType contentType) {
        List<String> segments = request.url().pathSegments();
        String name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (name.isEmpty()) {
            name = "download";
        }
        boolean apkType = contentType != null
                && APK_TYPE.equalsIgnoreCase(contentType.type() + "/" + contentType.subtype());
        if (apkType && !name.toLowerCase(Locale.US).endsWith(".apk")) {
            name += ".apk";
        }
        return name;
    }

    private static void send(Handler handler, int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }
    }
}

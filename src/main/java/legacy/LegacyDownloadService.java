package legacy;

import android.content.Context;

import com.hj.huijing.service.DownFileService;

/** The download service of the dysdk bridge: DownFileService's downloads, reported to its own listener. */
public class LegacyDownloadService extends DownFileService {
    /**
     * Static, so it is shared by every instance; currentListener returns whatever is set when it
     * is asked.
     */
    public static DownloadListener listener;

    public interface DownloadListener extends DownFileService.DownloadListener {
    }

    public static void start(Context ctx, String tag, String url) {
        // Starts this subclass rather than DownFileService, so its downloads report to the
        // listener above.
        start(ctx, LegacyDownloadService.class, tag, url);
    }

    @Override
    protected DownFileService.DownloadListener currentListener() {
        return listener;
    }
}

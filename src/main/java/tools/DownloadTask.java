package tools;

import java.io.File;

/** A finished download: its tag, its folder and its file name. */
public class DownloadTask {
    private final Object tag;
    private final String path;
    private final String filename;

    /**
     * The file must not be null; path is null when the file has no parent.
     */
    public DownloadTask(Object tag, File file) {
        this.tag = tag;
        this.path = file.getParent();
        this.filename = file.getName();
    }

    public Object getTag() {
        return tag;
    }

    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }
}

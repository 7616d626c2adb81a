package tools;

import java.io.File;

import y1.a_2;

public class DownloadTask implements a_2 {
    private final Object tag;
    private final String path;
    private final String filename;

    public DownloadTask(Object tag, File file) {
        this.tag = tag;
        this.path = file.getParent();
        this.filename = file.getName();
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getFilename() {
        return filename;
    }
}

package com.duanqu.qupai.trim;

import java.io.File;
import java.io.Serializable;

/**
 * One gallery file (video or photo) as listed by the media store; passed between the import
 * pages in intents.
 */
public class VideoInfoBean implements Serializable {

    private final String _FilePath;
    private final long _ModifiedTime;
    private boolean _IsSquare;

    public VideoInfoBean(String file_path, long modified_time) {
        _FilePath = file_path;
        _ModifiedTime = modified_time;
    }

    public String getFilePath() {
        return _FilePath;
    }

    public String getDirPath() {
        return new File(_FilePath).getParent();
    }

    /**
     * Seconds since the epoch, as the media store keeps it.
     */
    public long getModifiedTime() {
        return _ModifiedTime;
    }

    public boolean isSquare() {
        return _IsSquare;
    }

    public void setIsSquare(boolean square) {
        _IsSquare = square;
    }
}

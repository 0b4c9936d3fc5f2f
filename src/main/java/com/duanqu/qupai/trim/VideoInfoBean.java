/*
 * Serializable record of one file path, fixed at construction, with a square flag that defaults to
 * false.
 */
package com.duanqu.qupai.trim;

import java.io.File;
import java.io.Serializable;

/**
 * One gallery file (video or photo) as listed by the media store; passed between the import
 * pages in intents.
 */
public class VideoInfoBean implements Serializable {

    private final String _FilePath;
    private boolean _IsSquare;

    public VideoInfoBean(String file_path) {
        _FilePath = file_path;
    }

    public String getFilePath() {
        return _FilePath;
    }

    public String getDirPath() {
        // Derived from the path on each call: /sdcard/DCIM/a.mp4 gives /sdcard/DCIM, and a bare
        // file name with no separator gives null.
        return new File(_FilePath).getParent();
    }

    public boolean isSquare() {
        return _IsSquare;
    }

    public void setIsSquare(boolean square) {
        _IsSquare = square;
    }
}

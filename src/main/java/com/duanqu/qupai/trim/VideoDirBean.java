package com.duanqu.qupai.trim;

import java.io.Serializable;

/**
 * A gallery folder: its path, how many listed files it holds and its newest file, which stands
 * for it in the folder list.
 */
public class VideoDirBean implements Serializable {

    private final String _DirPath;
    private final String _ThumbnailPath;
    private int _Count;

    public VideoDirBean(String dir_path, String thumbnail_path) {
        _DirPath = dir_path;
        _ThumbnailPath = thumbnail_path;
    }

    public String getDirPath() {
        return _DirPath;
    }

    public String getThumbnailPath() {
        return _ThumbnailPath;
    }

    public int getCount() {
        return _Count;
    }

    public void setCount(int count) {
        _Count = count;
    }
}

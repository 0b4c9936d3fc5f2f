/*
 * Serializable holder for a folder path, fixed at construction, and a mutable file count that
 * stays 0 until setCount is called.
 */
package com.duanqu.qupai.trim;

import java.io.Serializable;

/**
 * A gallery folder: its path and how many listed files it holds.
 */
public class VideoDirBean implements Serializable {

    private final String _DirPath;
    private int _Count;

    public VideoDirBean(String dir_path) {
        _DirPath = dir_path;
    }

    public String getDirPath() {
        return _DirPath;
    }

    public int getCount() {
        return _Count;
    }

    public void setCount(int count) {
        _Count = count;
    }
}

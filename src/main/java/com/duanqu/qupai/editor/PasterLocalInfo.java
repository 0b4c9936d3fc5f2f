package com.duanqu.qupai.editor;

import android.text.TextUtils;

import java.io.File;

public class PasterLocalInfo {
    private int isLocal;
    private String localPath;
    public int getIsLocal() {
        return isLocal;
    }
    public void setIsLocal(int isLocal) {
        this.isLocal = isLocal;
    }
    public String getLocalPath() {
        return localPath;
    }
    public void setLocalPath(String localPath) {
        if (!TextUtils.isEmpty(localPath) && localPath.startsWith("file://")) {
            localPath = localPath.substring("file://".length());
        }
        this.localPath = localPath;
    }

    public boolean isFileExits() {
        // Only the value 1 counts as local; any other flag value, or an empty path, returns false
        // without touching the disk.
        if (isLocal != 1 || TextUtils.isEmpty(localPath)) {
            return false;
        }
        File f = new File(localPath);
        return f.exists();
    }
}

/*
 * Binder that gives bound clients the ProjectManager its server passed in; the manager is fixed at
 * construction and may be null.
 */
package com.duanqu.qupai;

import android.os.Binder;

import com.duanqu.qupai.project.ProjectManager;

/**
 * The binder MediaServer hands to its clients: it gives them the server's project manager.
 */
public class MediaService extends Binder {

    private final ProjectManager _ProjectManager;

    /**
     * Package-private, so only classes in this package create it.
     */
    MediaService(ProjectManager pm) {
        _ProjectManager = pm;
    }

    /**
     * Null when the server has no workspace (external storage unavailable).
     */
    public ProjectManager getProjectManager() {
        return _ProjectManager;
    }
}

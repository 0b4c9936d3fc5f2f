/*
 * Owns one ProjectManager for the default workspace, created in onCreate, and hands it to every
 * client through a single MediaService binder. Without a workspace directory no manager is made
 * and the binder carries null. The manager is stopped and then destroyed along with the service.
 */
package com.duanqu.qupai;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.duanqu.qupai.jackson.JSONSupportImpl;
import com.duanqu.qupai.project.ProjectManager;
import com.duanqu.qupai.project.UpgradingProjectLoader;

import java.io.File;

/**
 * Bound service that owns the project manager of the workspace. The saved projects are loaded in
 * the background when the service starts, and every client that binds shares the same list.
 */
public class MediaServer extends Service {

    private ProjectManager _ProjectManager;

    private MediaService _Binder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Null here leaves _ProjectManager null for the life of the service.
        final File workspace = ProjectManager.getDefaultWorkspaceDir(this);
        if (workspace != null) {
            final File temp_dir = new File(getCacheDir(), "qupai_temp");
            _ProjectManager = new ProjectManager(workspace, temp_dir, new JSONSupportImpl());
            _ProjectManager.addLoader(new UpgradingProjectLoader(this));
        }

        // Made even without a manager, so onBind always returns a binder.
        _Binder = new MediaService(_ProjectManager);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _Binder;
    }

    @Override
    public void onDestroy() {
        if (_ProjectManager != null) {
            _ProjectManager.onStop();
            _ProjectManager.onDestroy();
        }
        super.onDestroy();
    }
}

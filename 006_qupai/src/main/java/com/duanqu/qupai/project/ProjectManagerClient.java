package com.duanqu.qupai.project;

import android.net.Uri;
import android.os.AsyncTask;

import com.duanqu.qupai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Relays the manager's list changes to its own listeners and wraps calls to the manager held in
 * _PM. While _PM is null, it returns an empty collection, reports loading, and fails to attach
 * projects.
 */
public class ProjectManagerClient extends AProjectManagerClient {

    public interface OnProjectListChangeListener {
        void onProjectListChange(ProjectManagerClient client);
    }

    public void addOnProjectListChangeListener(OnProjectListChangeListener value) {
        _OnProjectListChangeListenerList.add(value);
    }

    @Override
    public void onProjectListChange(ProjectManager pm) {
        for(OnProjectListChangeListener listener : _OnProjectListChangeListenerList) {
            listener.onProjectListChange(this);
        }
    }

    @Override
    public void onStateChange(ProjectManager pm) {

    }

    public Collection<ProjectInfo> getProjectCollection() {
        if(_PM == null) {
            // A fixed-size empty list; callers cannot add to it.
            return Arrays.asList(new ProjectInfo[0]);
        }
        return _PM.getProjectCollection();
    }

    public boolean isConnected() {
        return _PM != null;
    }

    public boolean isLoading() {
        // Reports loading while disconnected, so callers wait instead of showing an empty list.
        if(_PM == null) return true;
        return _PM.isLoading();
    }

    public void removeProject(Uri uri) {
        // Deletes the project file at once, then its parent directory and everything in it on an
        // AsyncTask. If that directory sits directly in the watched workspace, the manager's
        // observer sees the deletion and detaches the project.
        final File file = new File(uri.getPath());
        file.delete();
        final File dir = file.getParentFile();
        if(dir != null) {
            new AsyncTask<File, Void, Void>() {
                @Override
                protected Void doInBackground(File... params) {
                    for(File dir : params) {
                        FileUtils.deleteDirectory(dir);
                    }
                    return null;
                }
            }.execute(dir);
        }
    }

    public boolean attachProject(ProjectInfo value) {
        // Returns false and drops the info when not connected.
        if(_PM != null) {
            _PM.attachProject(value);
            return true;
        }
        return false;
    }

    private final ArrayList<OnProjectListChangeListener> _OnProjectListChangeListenerList
            = new ArrayList<OnProjectListChangeListener>();

}

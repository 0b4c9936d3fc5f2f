/*
 * Binds to the MediaServer service and, once connected, works through the ProjectManager it
 * exposes. It registers itself as that manager's client and forwards list changes to its own
 * listeners. Until connected, or after release, it reports an empty collection and a loading
 * state, and attachProject returns false. It also reads and writes project JSON with its
 * JSONSupport and, when ProjectOptions are given, fills in a missing canvas size. onCreate must
 * run before release, because release unbinds through the stored Context.
 */
package com.duanqu.qupai.project;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.MediaService;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.jackson.JSONSupportImpl;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * connect to user service of this application.
 */
public class ProjectManagerClient implements WorkspaceClient, ProjectManager.Client, ServiceConnection {

    private static final String TAG = "PMClient";

    protected ProjectManager _PM;

    private          Context _Context;
    private final JSONSupport _JSON;
    private final ProjectOptions _Options;
    private ConnectedListener connListener;

    /**
     * Binding starts at once; the manager is only available after onServiceConnected arrives.
     */
    public ProjectManagerClient(Context context, JSONSupport json, ProjectOptions options) {
        _JSON = json;
        _Options = options;
        onCreate(context);
    }

    public ProjectManagerClient(Context context, JSONSupport json) {
        this(context, json, null);
    }

    /**
     * Not bound until onCreate; projects are read and written with the default JSON support.
     */
    public ProjectManagerClient() {
        _JSON = new JSONSupportImpl();
        _Options = null;
    }

    public void onCreate(Context context) {
        _Context = context;
        context.bindService(
                new Intent(context, MediaServer.class),
                this,
                Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context context) {
        release();
    }

    private final ArrayList<OnProjectListChangeListener>  _OnProjectListChangeListenerList = new ArrayList<OnProjectListChangeListener>();

    public void addOnProjectListChangeListener(OnProjectListChangeListener listener){
        _OnProjectListChangeListenerList.add(listener);
    }

    @Override
    public void onProjectListChange(ProjectManager manager) {
        for(OnProjectListChangeListener listener : _OnProjectListChangeListenerList){
            listener.onProjectListChange(this);
        }
    }

    @Override
    public void onStateChange(ProjectManager manager) {

    }

    public Collection<ProjectInfo> getProjectCollection(){
        if (_PM == null) {
            // An empty list stands in for projects while not connected.
            return Arrays.asList(new ProjectInfo[0]);
        }
        return _PM.getProjectCollection();
    }

    @Override
    public boolean isConnected() {
        return _PM != null;
    }

    public boolean isLoading(){
        if (_PM == null) {
            // treated as loading until connected
            return true;
        }
        // delegation
        return _PM.isLoading();
    }

    @Override
    public void removeProject(Uri uri) {
        // The Uri's path is treated as the project file. That file is deleted on the calling
        // thread, and its whole parent directory is then deleted recursively on a background
        // thread. The manager's map is not changed here.
        final File file = new File(uri.getPath());
        file.delete();
        File dir = file.getParentFile();
        if(dir != null) {
            new AsyncTask<File, Void, Void>() {
                @Override
                protected Void doInBackground(File... files) {
                    for(File dir : files) {
                        FileUtils.deleteDirectory(dir);
                    }
                    return null;
                }
            }.execute(dir);
        }
    }

    @Override
    public boolean attachProject(ProjectInfo info) {
        if(_PM != null) {
            _PM.attachProject(info);
            return true;
        }
        return false;
    }

    @Override
    public Project createProject(){
        // New projects always go into the default workspace, and the method returns null when
        // external storage is unavailable.
        File workspace = ProjectManager.getDefaultWorkspaceDir(_Context);
        if(workspace == null) {
            return null;
        }
        Project project = ProjectUtil.newProject(workspace);
        configureProject(project);
        return project;
    }

    @Override
    public Project readProject(File file) {
        Project project;
        try {
            // Any Throwable, whether from I/O or parsing, ends in a log entry and a null result.
            project = _JSON.readValue(file , Project.class);
        }
        catch (Throwable tr) {
            Log.e(TAG, "failed to read project", tr);
            return null;
        }
        configureProject(project);
        return project;
    }

    /**
     * Runs only when options exist; a zero width or height replaces both dimensions with the
     * legacy video size.
     */
    private void configureProject(Project project) {
        if(_Options == null) {
            return;
        }
        // 添加宽高属性
        if (project.getCanvasWidth() == 0 || project.getCanvasHeight() == 0) {
            project.setCanvasSize(_Options.legacyVideoWidth, _Options.legacyVideoHeight);
        }
    }

    @Override
    public void writeProject(Project proj, File file) {
        // Write failures are only logged, so callers cannot tell that the write failed.
        try {
            _JSON.writeValue(file, proj);
        }
        catch (Throwable tr) {
            Log.e(TAG, "failed to write project", tr);
        }
    }

    @Override
    public void release() {
        // Removing the client first stops further callbacks.
        if(_PM != null) {
            _PM.removeClient(this);
        }
        _Context.unbindService(this);
        if(_PM != null) {
            // unbindService does not trigger onServiceDisconnected, so the manager reference is
            // cleared here directly.
            onServiceDisconnected(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the bound service to return a MediaService binder in this process.
        final MediaService b = (MediaService)service;
        _PM = b.getProjectManager();
        if (_PM != null) {
            _PM.addClient(this);
            // The immediate notification lets listeners see projects the manager had already
            // loaded before this client connected.
            onProjectListChange(_PM);
        }
        // The connected listener fires even when the service provided no manager.
        if (connListener != null) {
            connListener.onConnected();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        _PM = null;
    }

    public void setOnConnectedListener(ConnectedListener connListener) {
        this.connListener = connListener;
    }

    public interface ConnectedListener {
        void onConnected();
    }
}

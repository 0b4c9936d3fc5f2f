/*
 * Keeps the set of known projects in a workspace directory, keyed by project Uri. Loaders fill the
 * set through attachProject and report back when done. The state switches to LOADING when a loader
 * is added and back to LOADED once all loaders have finished or been stopped. Registered clients
 * hear about list and state changes. A FileObserver on the workspace detaches a project when its
 * directory entry is deleted, so onDestroy must be called to stop watching.
 */
package com.duanqu.qupai.project;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;

import com.duanqu.qupai.media.ThumbnailUtil;
import com.duanqu.qupai.project.jackson.ProjectMarshaller;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FileUtils;
import com.duanqu.qupai.utils.MathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * 多个工程的抽象。负责文件系统上的工程列表管理。
 */
public class ProjectManager {
    private static final String TAG = "ProjectManager";

    public static File getDefaultWorkspaceDir(Context c) {
        final String workspace_dir_name = c.getString(R.string.qupai_media_workspace_dir);
        final File root_dir = c.getExternalFilesDir(null);
        // Returns null when external storage is unavailable. The mkdirs result is ignored because
        // the isDirectory check below covers an existing directory as well as a failed creation.
        if(root_dir == null) return null;
        final File dir = new File(root_dir, workspace_dir_name);
        dir.mkdirs();
        if(!dir.isDirectory()) return null;

        return dir;
    }

    public ProjectManager(@Nonnull File workspace_dir, @Nonnull File temp_dir) {
        _WorkspaceDir = workspace_dir;
        if(!_WorkspaceDir.isDirectory()) FileUtils.makeDirectory(_WorkspaceDir);
        _TempDir = temp_dir;
        if(!_TempDir.isDirectory()) FileUtils.makeDirectory(_TempDir);
        // An empty .nomedia file in the temp directory keeps Android's media scanner from indexing
        // the media there.
        final File nomedia = new File(_TempDir, ".nomedia");
        try {
            nomedia.createNewFile();
        } catch (IOException ex) {
            Log.e(TAG, "unable to create nomedia file", ex);
        }

        final int mask = FileObserver.DELETE; // only care about deletion events
        _FileObserver = new FileObserver(_WorkspaceDir.getPath(), mask) {
            @Override
            public void onEvent(int event, final String path) {
                if(path == null) {
                    Log.w(TAG, "received an event without the filename: " + event);
                    return;
                }

                // onEvent runs on the observer's own thread. Posting to _Handler, which field
                // initialisation binds to the constructing thread's Looper before this body runs,
                // moves the map change onto that thread.
                _Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProjectDirDeleted(path);
                    }
                });
            }
        };

        _FileObserver.startWatching();
    }

    public static interface Loader {
        void start(ProjectManager pm);
        void cancel();
    }

    public File getWorkspaceDir() {
        return _WorkspaceDir;
    }

    private final File _WorkspaceDir;

    private final File _TempDir;

    private final FileObserver _FileObserver;

    public ProjectMarshaller getMarshaller() {
        return _Marshaller;
    }

    private final ProjectMarshaller _Marshaller = new ProjectMarshaller();

    public static interface Client {

        void onProjectListChange(ProjectManager pm);

        void onStateChange(ProjectManager pm);
    }

    private final ArrayList<Loader> _LoaderList = new ArrayList<Loader>();

    public void addLoader(Loader v) {
        _LoaderList.add(v);
        // Set before start, so a loader that completes inside start still ends in LOADED.
        setState(State.LOADING);
        v.start(this);
    }

    public void onLoaderComplete(Loader v) {
        _LoaderList.remove(v);
        // The list notice and LOADED fire only once the last running loader has finished.
        if(_LoaderList.isEmpty()) {
            onProjectListChange();
            setState(State.LOADED);
        }
    }

    private final HashMap<Uri, ProjectInfo> _ProjectFileMap
            = new HashMap<Uri, ProjectInfo>();

    public void attachProject(ProjectInfo value) {
        // Keyed by Uri, so attaching the same Uri again replaces the earlier info.
        _ProjectFileMap.put(value.getUri(), value);
        onProjectListChange();
    }

    /**
     * Adds all entries, then notifies clients once.
     */
    public void attachProject(List<ProjectInfo> list) {
        for(ProjectInfo p : list) {
            _ProjectFileMap.put(p.getUri(), p);
        }
        onProjectListChange();
    }

    private void detachProject(Uri value) {
        _ProjectFileMap.remove(value);
        onProjectListChange();
    }

    /**
     * @see com.duanqu.qupai.project.ProjectConnection#saveProject(UIMode)
     */
    @Deprecated
    public void writeProject(Project p) {
        writeProjectVer2(p);
    }

    @Deprecated
    private void writeProjectVer2(Project p) {
        final File dir = p.getProjectDir();
        if(!dir.isDirectory()) {
            Log.e(TAG, "project dir does not exist, write failed: " + dir);
            return;
        }
        final File proj_file = p.getProjectFile();

        // Builds the thumbnail from the first clip of the primary track and writes the project
        // file. Unlike ProjectConnection's save, it neither deletes queued files nor attaches the
        // project.
        final Clip clip = p.getPrimaryTrack().getClip(0);
        final String video_file     = clip.videoFile;
        final Matrix display_matrix = clip.getDisplayMatrix();
        final String thumb_name = clip.videoFile + ".jpg";

        if(!ThumbnailUtil.createVideoThumbnail(video_file, display_matrix, thumb_name)) {
            Log.e(TAG, "failed to generate video thumbnail for " + video_file);
        }
        p.setThumbnailFile(new File(thumb_name));

        p.updateModifiedTime();

        _Marshaller.marshall(p, proj_file);

    }

    private enum State {
        LOADING,
        LOADED
    };
    
    /**
     * 初始状态为LOADED。
     */
    private State _State = State.LOADED;
    
    private void setState(State value) {
        // Setting the same state again does not notify clients.
        if(value == _State) return;
        _State = value;
        for(Client l: _ClientList) {
            l.onStateChange(this);
        }
    }
    
    private final ArrayList<Client> _ClientList = new ArrayList<Client>();
    
    public void addClient(Client l) {
        _ClientList.add(l);
    }
    
    public void removeClient(Client l) {
        _ClientList.remove(l);
    }
    
    private void onProjectListChange() {
        for(Client l : _ClientList) l.onProjectListChange(this);
    }

    public Collection<ProjectInfo> getProjectCollection() {
        // A live view of the map's values; it reflects later attaches and detaches.
        return _ProjectFileMap.values();
    }

    private final Handler _Handler = new Handler();



    public boolean isLoading() {
        return _State == State.LOADING;
    }

    public static final Comparator<ProjectInfo> BY_MODIFIED_TIME_DESC = new Comparator<ProjectInfo>() {
        @Override
        public int compare(ProjectInfo lhs, ProjectInfo rhs) {
            // Sorts by descending timestamp: with lhs 100 and rhs 200 the difference is 100, so
            // lhs sorts after rhs.
            return MathUtil.signum(
                    rhs.getTimestamp() - lhs.getTimestamp());
        }
    };

    public void onStop() {
        // Cancelled loaders are forgotten, so a later onLoaderComplete from one never finds it in
        // the list. The state is forced to LOADED without a list notice.
        for(Loader v : _LoaderList) v.cancel();
        _LoaderList.clear();
        setState(State.LOADED);
    }

    public void onDestroy() {
        _FileObserver.stopWatching();
    }

    private void onProjectDirDeleted(String path) {
        // The event path is the deleted entry's name under the workspace. It is treated as a
        // project directory, and the Uri of that directory's project file is removed; an unknown
        // Uri still notifies clients.
        final File file = Project.getProjectFile(new File(_WorkspaceDir, path));
        final Uri uri = Uri.fromFile(file);
        detachProject(uri);
    }
}

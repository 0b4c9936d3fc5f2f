/*
 * Keeps the one project being edited, its URI and the listeners told of each load, unload, create
 * and URI change, and hands reads, writes, creation and removal to the WorkspaceClient. A project
 * is read from the file its URI points at, and its directory comes from that file's parent. Clips
 * removed from the project are queued and their files deleted only on save or removal; unloading
 * drops the queue without deleting. newFile, addClip and removeLastClip use the current project
 * without a null check, so one must be loaded or created first.
 */
package com.duanqu.qupai.project;

import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.media.ThumbnailUtil;
import com.duanqu.qupai.utils.Assert;

import java.io.File;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final  class ProjectConnection {
    private static final String TAG = "Project";

    public interface OnChangeListener {
        /**
         * Called with the connection and its current project, which is null after an unload or a
         * failed load.
         */
        public void onChange(ProjectConnection dot, Project project);
    }

    private final WorkspaceClient _Client;
    public ProjectConnection(WorkspaceClient client) {
        this._Client = client;
    }

    private final ArrayList<OnChangeListener> _OnChangeListenerList = new ArrayList<OnChangeListener>();

    public void addOnChangeListener(OnChangeListener listener) {
        _OnChangeListenerList.add(listener);
    }

    public void removeOnChangeListener(OnChangeListener listener) {
        _OnChangeListenerList.remove(listener);
    }

    protected Uri _ProjectUri;
    protected Project _Project;

    public Uri getProjectUri() {
        return _ProjectUri;
    }

    public Project getProject() {
        return _Project;
    }

    /**
     * Each early return leaves _Project as it was: no URI, an empty path, a file without parent,
     * or a null read. On success the dir and file come from the URI, which also lifts the layout
     * version to the current one.
     */
    private void internalLoadProject() {
        if(_ProjectUri == null)
            return;

        final String path = _ProjectUri.getPath();
        if (TextUtils.isEmpty(path))
            return;

        final File proj_file = new File(path);
        final File proj_dir = proj_file.getParentFile();
        if (proj_dir == null)
            return;

        final Project p = _Client.readProject(proj_file);
        if (p == null)
            return;

        p.setProjectDir(proj_dir, proj_file);
        _Project = p;
    }

    public void loadProject() {
        internalLoadProject();
        dispatchChange();
    }

    public void setProjectUri(Uri uri) {
        setProjectUri(uri, null);
    }

    public void setProjectUri(Uri uri, UIMode mode) {
        // Unloads first so a failed load leaves no project rather than the previous one; the UI
        // mode is applied only when loading worked, and listeners are told either way.
        internalUnloadProject();
        _ProjectUri = uri;

        internalLoadProject();
        if (_Project != null && mode != null) {
            setUIMode(mode);
        }

        dispatchChange();
    }

    @Nullable
    public File newFile(@Nonnull String prefix, @Nonnull String suffix) {
        // Null unless the project is on the current layout and its dir exists or can be made. The
        // name is prefix, '-', current millis in upper-case hex, then suffix: prefix "dubbing" at
        // 255 ms with ".m4a" gives dubbing-FF.m4a.
        if (_Project.getLayoutVersion() != Project.CURRENT_LAYOUT_VERSION)
            return null;

        final File dir = _Project.getProjectDir();

        if(dir == null)
            return null;

        if (!dir.isDirectory() && !dir.mkdirs())
            return null;

        final long now = System.currentTimeMillis();
        return new File(dir, String.format("%s-%X%s", prefix, now, suffix));
    }

    @Nullable
    public File newFile(@Nonnull Track track, @Nonnull String suffix) {
        return newFile(track.id, suffix);
    }

    public String newFilename(String suffix) {
        // Empty prefix, so these names start with '-'.
        File file = newFile("", suffix);
        return file != null ? file.getAbsolutePath() : null;
    }

    public void createNewProject() {
        createNewProject(Project.TYPE_VIDEO);
    }

    public void createNewProject(int type) {
        _Project = _Client.createProject();

        // A null from the client leaves _Project null and the URI as before, and no listener is
        // told.
        if (_Project == null) return;

        _Project.setType(type);
        _ProjectUri = _Project.getUri();

        dispatchChange();
    }

    public void addClip(Clip vb) {
        if(vb == null)
            return;

        _Project.getPrimaryTrack().addClip(vb);
        // Any change to the clips calls for a fresh preview.
        _Project.setGeneratePreview(true);
    }

    public void saveProject(UIMode ui_mode) {
        if(_Project == null)
            return;

        // An empty project is deleted instead of saved.
        if(_Project.isEmpty()) {
            removeProject();
            // the project has been unloaded, nothing left to save
            return;
        }
        else {
            _Project.getUIConfig().setUIMode(ui_mode);
        }
        internalSave();
    }

    private void internalSave() {
        final File dir = _Project.getProjectDir();

        // Nothing is written when the dir is gone; only a log entry marks it.
        if(!dir.isDirectory()) {
            Log.e(TAG, "project dir does not exist, write failed: " + dir);
            return;
        }

        final File proj_file = _Project.getProjectFile();

        if(_Project.getType() == Project.TYPE_VIDEO) {
            // The primary track is non-empty here because saveProject returns earlier for empty
            // projects, so clip 0 exists.
            final Clip first = _Project.getPrimaryTrack().getClip(0);
            final String video_file = first.src;
            final Matrix display_matrix = first.getDisplayMatrix();
            final File thumbnail_file = new File(_Project.getProjectDir(), "thumbnail.jpg");

            if (!ThumbnailUtil.createVideoThumbnail(video_file, display_matrix, thumbnail_file.getAbsolutePath())) {
                Log.e(TAG, "failed to generate video thumbnail for "+video_file);
            }
            // The thumbnail path is stored even when generating it failed.
            _Project.setThumbnailFile(thumbnail_file);
        }
        _Project.updateModifiedTime();
        _Client.writeProject(_Project, proj_file);
        // Queued clip files are deleted only after the project has been written, then the client
        // gets a fresh ProjectInfo of the saved project.
        commitPendingDeleteList();
        _Client.attachProject(new ProjectInfo(_Project));
    }

    private void internalUnloadProject(){
        // The URI is cleared even when no project is loaded; queued deletions are dropped, leaving
        // their files on disk.
        _ProjectUri = null;

        if(_Project == null) return;

        _Project = null;
        _PendingDeleteList.clear();
    }

    public void unloadProject() {
        internalUnloadProject();
        dispatchChange();
    }

    public void removeProject() {
        if(_Project == null) return;

        // delete files
        commitPendingDeleteList();

        // Read the URI before unloadProject sets _Project to null; listeners hear of the unload
        // before the client removes the project.
        final Uri uri = _Project.getUri();
        unloadProject();
        _Client.removeProject(uri);
    }

    public void removeLastClip(Clip videoBean) {
        final Track track = _Project.getPrimaryTrack();
        if (track.isEmpty()) return;
        final Clip last_video = track.removeLastClip();
        // A clip given by the caller must be the one actually removed.
        if (videoBean != null) Assert.assertSame(last_video, videoBean);
        // Its files stay until a save or removal commits the queue.
        _PendingDeleteList.add(last_video);
        _Project.setGeneratePreview(true);
    }

    private final ArrayList<Clip> _PendingDeleteList = new ArrayList<Clip>();

    private static void deleteFile(String path) {
        new File(path).delete();
    }

    private void commitPendingDeleteList() {
        for(Clip clip: _PendingDeleteList) {
            // delete clip file and its thumbnail
            deleteFile(clip.src);
            // Each queued clip loses its source file and the sibling file at src + ".jpg"; the
            // result of each delete is ignored.
            deleteFile(clip.src + ".jpg");
        }
        _PendingDeleteList.clear();
    }

    private void dispatchChange() {
        for(OnChangeListener listener : _OnChangeListenerList) {
            listener.onChange(this, _Project);
        }
    }

    public boolean isReady() {
        return _Client.isConnected();
    }

    public boolean isCouldCrop() {
        if (_Project == null) {
            return false;
        }
        // True only for photo projects whose last primary clip allows cropping.
        return _Project.getType() == Project.TYPE_PHOTO && _Project.isCouldCrop();
    }

    public void setCouldCropPhoto(boolean couldCrop) {
        if (_Project == null) {
            return;
        }
        _Project.setCouldCrop(couldCrop);
    }

    public void setUIMode(UIMode value) {
        if (_Project == null)
            return;

        _Project.getUIConfig().setUIMode(value);
    }
    public boolean isSaved() {
        if(_Project == null)
            return false;

        return _Project.getProjectFile().exists();
    }

    public void abandonProject() {
        if(_Project == null)
            return;

        // A saved project is only unloaded, keeping its files; an unsaved one is removed together
        // with its queued clip files.
        if(isSaved()) {
            unloadProject();
        }
        else {
            removeProject();
        }
    }

    public boolean isEmpty() {
        // No project counts as empty.
        return _Project == null ? true : _Project.isEmpty();
    }
}

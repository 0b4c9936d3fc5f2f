/*
 * Holds one open project for an editing session and delegates storage to a WorkspaceClient that
 * creates, reads, writes and removes project files. setProjectUri, loadProject and
 * createNewProject fill _Project and _ProjectUri, then notify registered listeners through
 * dispatchChange. Clips taken off the primary track go into a pending-delete list, and their files
 * are deleted only when the project is saved or removed. Unloading drops that list without
 * deleting anything. addClip, removeLastClip and newFile require a loaded project.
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

public final class ProjectConnection {

    private static final String TAG = "Project";

    /**
     * Called after loading, setting a URI, creating a project or unloading; the project passed in
     * is null after an unload or a failed load.
     */
    public interface OnChangeListener {
        /**
         * @param pc caller
         * @param proj current project
         */
        void onChange(ProjectConnection pc, Project proj);
    }

    private final WorkspaceClient _Client;

    public ProjectConnection(WorkspaceClient client) { _Client = client; }

    /**
     * Kept in registration order; adding the same listener twice makes it run twice per change.
     */
    private final ArrayList<OnChangeListener> _OnChangeListenerList = new ArrayList<OnChangeListener>();

    public void addOnChangeListener(OnChangeListener li) {
        _OnChangeListenerList.add(li);
    }

    public void removeOnChangeListener(OnChangeListener li) {
        _OnChangeListenerList.remove(li);
    }

    /**
     * The URI can be set while _Project stays null, when reading the file fails.
     */
    protected Uri _ProjectUri;
    protected Project _Project;

    public Uri getProjectUri() { return _ProjectUri; }

    public Project getProject() { return _Project; }

    /**
     * Takes the URI path as the project file and its parent as the project directory. Every
     * failure returns silently and leaves _Project as it was, so loadProject keeps the previous
     * project when a read fails.
     */
    private void internalLoadProject() {
        if(_ProjectUri == null)
            return;

        final String pathname = _ProjectUri.getPath();
        if(TextUtils.isEmpty(pathname))
            return;

        final File proj_file = new File(pathname);
        final File proj_dir = proj_file.getParentFile();
        if(proj_dir == null) {
            return;
        }

        final Project project = _Client.readProject(proj_file);
        if(project == null)
            return;

        // Records where the project was read from, so internalSave later writes back to the same
        // file and directory.
        project.setProjectDir(proj_dir, proj_file);
        _Project = project;
    }

    public void loadProject() {
        internalLoadProject();
        dispatchChange();
    }

    public void setProjectUri(final Uri uri) {
        setProjectUri(uri, null);
    }

    /**
     * Unloading first discards pending deletes without removing their files. The UI mode is
     * applied only if the load worked, and listeners are told either way, possibly with null.
     */
    public void setProjectUri(final Uri uri, final UIMode ui_mode) {
        internalUnloadProject();
        _ProjectUri = uri;
        internalLoadProject();

        if(_Project != null && ui_mode != null)
            setUIMode(ui_mode);

        dispatchChange();
    }

    @Nullable
    public File newFile(@Nonnull final String prefix, @Nonnull final String suffix) {

        // Gives null unless the layout version is exactly 2.
        if(_Project.getLayoutVersion() != 2)
            return null;

        final File dir = _Project.getProjectDir();
        if(dir == null || (!dir.isDirectory() && !dir.mkdirs()))
            return null;

        final long now = System.currentTimeMillis();

        // The name is the prefix, a dash, the current time in upper-case hex, then the suffix;
        // prefix "clip", time 255 and suffix ".mp4" give "clip-FF.mp4". Two calls in the same
        // millisecond give the same name.
        return new File(dir, String.format("%s-%X%s",
                prefix,
                now,
                suffix));
    }

    @Nullable
    public File newFile(@Nonnull final Track track, @Nonnull final String suffix) {
        return newFile(track.id, suffix);
    }

    /**
     * With an empty prefix, time 255 and suffix ".jpg" give "-FF.jpg"; returns null when newFile
     * does.
     */
    public String newFilename(final String suffix) {
        final File file = newFile("", suffix);
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * create new empty project
     */
    public void createNewProject() {
        createNewProject(0);
    }

    /**
     * If the client returns null, _Project becomes null but the old URI stays and no listener is
     * told.
     */
    public void createNewProject(int type) {
        _Project = _Client.createProject();
        if(_Project == null)// io error
            return;

        _Project.setType(type);
        _ProjectUri = _Project.getUri();

        dispatchChange();
    }

    public void addClip(Clip clip) {
        if(clip == null)
            return;

        // Flags the preview for regeneration because the clip list changed.
        _Project.getPrimaryTrack().addClip(clip);
        _Project.setGeneratePreview(true);
    }

    public void saveProject(UIMode uiMode) {
        if(_Project == null)
            return;

        // An empty project is deleted, along with its pending-delete files, rather than saved.
        if(_Project.isEmpty()) {
            removeProject();
            return;
        } else {
            _Project.getUIConfig().setUIMode(uiMode);
        }

        internalSave();

    }

    /**
     * Steps: check the directory, make a thumbnail for type 0, update the modified time, write the
     * file, delete pending clip files, then register a ProjectInfo with the client.
     */
    private void internalSave() {

        final File dir = _Project.getProjectDir();
        if(!dir.isDirectory()) {
            Log.e(TAG, "project dir does not exist, write failed: " + dir);
            return;
        }

        final File proj_file = _Project.getProjectFile();

        // Type 0 projects use the first clip of the primary track; the thumbnail path is recorded
        // even when generating it fails.
        if(_Project.getType() == 0) {
            // generate video thumbnail.
            final Clip bean = _Project.getPrimaryTrack().getClip(0);
            final String video_file = bean.src;
            final Matrix display_matrix = bean.getDisplayMatrix();

            final File thumbnail_file = new File(_Project.getProjectDir(), "thumbnail.jpg");
            final boolean ok = ThumbnailUtil.createVideoThumbnail(
                    video_file, display_matrix, thumbnail_file.getAbsolutePath());
            if(!ok) {
                Log.e(TAG, "failed to generate video thumbnail for " + video_file);
            }
            _Project.setThumbnailFile(thumbnail_file);
        }

        _Project.updateModifiedTime();

        _Client.writeProject(_Project, proj_file);

        commitPendingDeleteList();

        _Client.attachProject(new ProjectInfo(_Project));

    }

    /**
     * The URI is cleared even when no project is loaded; pending clip files stay on disk.
     */
    private void internalUnloadProject() {
        _ProjectUri = null;
        if(_Project == null)
            return;

        _Project = null;
        _PendingDeleteList.clear();
    }

    public void unloadProject() {
        internalUnloadProject();
        dispatchChange();
    }

    public void removeProject() {
        if(_Project == null)
            return;
        // Deletes the pending clip files and reads the URI before unloading, because unloading
        // sets _Project to null; listeners hear of it before the client removes the files.
        commitPendingDeleteList();

        final Uri uri = _Project.getUri();
        unloadProject();
        _Client.removeProject(uri);
    }

    /**
     * Pops the last clip of the primary track and, if a clip was passed in, asserts it is that
     * same instance. The clip's file is only queued here and is deleted at the next save or
     * removal.
     */
    public void removeLastClip(Clip videoBean){

        final Track track = _Project.getPrimaryTrack();

        if(track.isEmpty())
            return;

        final Clip bean = track.removeLastClip();
        if(videoBean != null) {
            Assert.assertSame(bean, videoBean);
        }
        _PendingDeleteList.add(bean);

        _Project.setGeneratePreview(true);
    }

    /**
     * Clips already off the track whose files have not yet been deleted.
     */
    private final ArrayList<Clip> _PendingDeleteList = new ArrayList<Clip>();

    private static void deleteFile(String file) {
        final File f = new File(file);
        f.delete();
    }

    /**
     * Deletes each clip's source and its companion src + ".jpg" file, ignoring delete failures,
     * then clears the queue.
     */
    private void commitPendingDeleteList() {
        for (final Clip bean : _PendingDeleteList) {
            final String src = bean.src;
            deleteFile(src);
            deleteFile(src + ".jpg");
        }
        _PendingDeleteList.clear();
    }

    private void dispatchChange() {
        final ProjectConnection self = this;
        final Project proj = _Project;
        for (final OnChangeListener li : _OnChangeListenerList) {
            li.onChange(self, proj);
        }
    }

    public boolean isReady() {
        return _Client.isConnected();
    }
    public void setUIMode(final UIMode value) {
        if(_Project == null)
            return;

        _Project.getUIConfig().setUIMode(value);
    }

    /**
     * A project counts as saved only if its project file exists on disk.
     */
    public boolean isSaved() {
        if(_Project == null) {
            return false;
        }

        return _Project.getProjectFile().exists();
    }

    /**
     * An unsaved project is removed entirely; a saved one is only unloaded, so its files remain.
     */
    public void abandonProject() {
        if(_Project == null) return;

        if(isSaved()) {
            unloadProject();
        } else {
            removeProject();
        }
    }

    /**
     * No loaded project counts as empty.
     */
    public boolean isEmpty() {
        return _Project == null
                ? true
                : _Project.isEmpty();
    }
}

/*
 * Tracks one project at a time: it loads the project from the file its Uri points to, edits its
 * primary track, and saves it back to disk. It registers the saved project with the manager
 * through the client. Listeners added here are told whenever the loaded project or Uri changes.
 * When the client reports a new project list, a Uri that failed to load earlier is loaded again.
 * Files of clips removed from the track are only queued; they are deleted when the project is
 * saved or removed, and the queue is dropped on unload.
 */
package com.duanqu.qupai.project;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.media.ThumbnailUtil;
import com.duanqu.qupai.project.jackson.ProjectMarshaller;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 将一份单独的工程通过 {@link ProjectManagerClient} 挂接到 {@link ProjectManager} ，以便管理它。
 */
public final class ProjectConnection implements ProjectManagerClient.OnProjectListChangeListener {
    private static final String TAG = "Project";

    private final ProjectManagerClient _Client;

    public ProjectConnection(Context context, ProjectManagerClient client) {
        _Client = client;
        _Client.addOnProjectListChangeListener(this);
        // Null when the external files directory is unavailable or the workspace cannot be
        // created; createNewProject then does nothing.
        _WorkspaceDir = ProjectManager.getDefaultWorkspaceDir(context);
    }

    public interface OnChangeListener {
        public void onChange(ProjectConnection pc, Project project);
    }

    private final ArrayList<OnChangeListener> _OnChangeListenerList
            = new ArrayList<OnChangeListener>();

    public void addOnChangeListener(OnChangeListener value) {
        _OnChangeListenerList.add(value);
    }

    public void removeOnChangeListener(OnChangeListener value) {
        _OnChangeListenerList.remove(value);
    }

    @Override
    public void onProjectListChange(ProjectManagerClient client) {
        // With no Uri set, listeners are still notified, with the current project, which may be
        // null. With a Uri whose load has not yet succeeded, the load is retried, and loadProject
        // notifies listeners either way.
        if(_ProjectUri == null) dispatchChange();
        else if(_Project == null) loadProject();
    }

    protected Uri _ProjectUri;

    protected Project _Project;

    private final File _WorkspaceDir;

    private final ProjectMarshaller _Marshaller = new ProjectMarshaller();

    public Uri getProjectUri() {
        return _ProjectUri;
    }

    public Project getProject() {
        return _Project;
    }

    /**
     * Any failed step returns early and leaves _Project as it was: no Uri, an empty path, a file
     * with no parent, or a null result from unmarshalling. The project directory is taken as the
     * parent of the project file.
     */
    private void internalLoadProject() {
        if(_ProjectUri == null) return;
        final String path = _ProjectUri.getPath();
        if(TextUtils.isEmpty(path)) return;
        final File proj_file = new File(path);
        final File proj_dir = proj_file.getParentFile();
        if(proj_dir == null) return;
        final Project p = _Marshaller.unmarshall(proj_file);
        if(p == null) return;
        p.setProjectDir(proj_dir, proj_file);
        _Project = p;
    }

    public void loadProject() {
        internalLoadProject();
        dispatchChange();
    }

    public void setProjectUri(Uri value) {
        // Unloading first drops the pending delete list without deleting those files, so queued
        // deletions never carry over to the next project.
        internalUnloadProject();
        _ProjectUri = value;
        internalLoadProject();
        dispatchChange();
    }

    @Nullable
    public File newFile(@Nonnull String prefix, @Nonnull String suffix) {
        // Needs a loaded project, and only layout version 2 gets files. The name is prefix, a
        // dash, the current millis in upper-case hex, then the suffix: prefix "a", now 255 and
        // suffix ".mp4" give "a-FF.mp4". Two calls in the same millisecond with the same prefix
        // yield the same name.
        if(_Project.getLayoutVersion() != 2) return null;
        final File dir = _Project.getProjectDir();
        if(!dir.isDirectory() && !dir.mkdirs()) return null;
        final long now = System.currentTimeMillis();
        return new File(dir, String.format("%s-%X%s", prefix, now, suffix));
    }

    @Nullable
    public File newFile(@Nonnull Track track, @Nonnull String suffix) {
        return newFile(track.id, suffix);
    }

    public String newFilename(String suffix) {
        // An empty prefix makes names such as "-FF.jpg".
        final File file = newFile("", suffix);
        return file != null ? file.getAbsolutePath() : null;
    }

    public void createNewProject() {
        if(_WorkspaceDir == null) return;
        // The new project exists only in memory; its directory is made later, by newFile or by a
        // save after mkdirs.
        _Project = ProjectUtil.newProject(_WorkspaceDir);
        _ProjectUri = _Project.getUri();
        dispatchChange();
    }

    public void addClip(Clip vb) {
        if(vb == null) return;
        _Project.getPrimaryTrack().addClip(vb);
        // Needs a loaded project. Flags the preview for regeneration because the clip list
        // changed.
        _Project.setGeneratePreview(true);
    }

    public void saveProject(UIMode ui_mode) {
        if(_Project == null) return;
        // An empty project is deleted, with its directory, instead of being written.
        if(_Project.isEmpty()) {
            removeProject();
            return;
        }
        _Project.getUIConfig().setUIMode(ui_mode);
        internalSave();
    }

    private void internalSave() {
        final File dir = _Project.getProjectDir();
        if(!dir.isDirectory()) {
            Log.e(TAG, "project dir does not exist, write failed: " + dir);
            return;
        }
        final File proj_file = _Project.getProjectFile();

        // Relies on the primary track holding a clip at index 0. The thumbnail goes next to that
        // clip's video, with ".jpg" appended.
        final Clip clip = _Project.getPrimaryTrack().getClip(0);
        final String video_file     = clip.videoFile;
        final Matrix display_matrix = clip.getDisplayMatrix();
        final String thumb_name = clip.videoFile + ".jpg";

        if(!ThumbnailUtil.createVideoThumbnail(video_file, display_matrix, thumb_name)) {
            Log.e(TAG, "failed to generate video thumbnail for " + video_file);
        }
        // Recorded even when thumbnail creation failed; the failure is only logged.
        _Project.setThumbnailFile(new File(thumb_name));

        _Project.updateModifiedTime();

        // Written before the queued deletions run, so removed clips' files are deleted only after
        // a project file without them is on disk.
        _Marshaller.marshall(_Project, proj_file);

        commitPendingDeleteList();

        // Updates the manager's list. When the client is not connected, attachProject returns
        // false and the result is ignored here.
        _Client.attachProject(new ProjectInfo(_Project));
    }

    private void internalUnloadProject() {
        // Cleared even when no project is loaded, so a Uri whose load failed is forgotten too.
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

        commitPendingDeleteList(); // avoid the delete list contains pending items
        // Read before unloadProject, which nulls _Project.
        final Uri uri = _Project.getUri();
        unloadProject();
        // The client deletes the project file, then its whole directory in the background.
        _Client.removeProject(uri);
    }

    public void removeLastClip(Clip videoBean) {
        final Track track = _Project.getPrimaryTrack();
        if(track.isEmpty()) return;

        final Clip clip = track.removeLastClip();
        if(videoBean  != null) {
            // An optional check that the caller's clip is the one actually removed from the end.
            Assert.assertSame(clip, videoBean);
        }
        // Its video and thumbnail files stay on disk until the next save or removal, so an unsaved
        // removal can be dropped by unloading.
        _PendingDeleteList.add(clip);
        _Project.setGeneratePreview(true);
    }

    private final ArrayList<Clip> _PendingDeleteList = new ArrayList<Clip>();

    private void commitPendingDeleteList() {
        for(Clip vb : _PendingDeleteList) {
            FileUtils.deleteFile(vb.videoFile);
            FileUtils.deleteFile(vb.videoFile + ".jpg");
        }
        _PendingDeleteList.clear();
    }

    private void dispatchChange() {
        for(OnChangeListener l : _OnChangeListenerList) {
            // Passes the current project, which is null after an unload or a failed load.
            l.onChange(this, _Project);
        }
    }

    public boolean isReady() {
        return _Client.isConnected();
    }

    public void setUIMode(UIMode value) {
        if(_Project == null) return;
        _Project.getUIConfig().setUIMode(value);
    }

    public boolean isSaved() {
        if(_Project == null) return false;
        // Saved means the project file exists on disk, whatever its in-memory edits.
        return _Project.getProjectFile().exists();
    }

    public void abandonProject() {
        if(_Project == null) return;
        // A saved project stays on disk and is only unloaded; an unsaved one is removed with its
        // directory.
        if(isSaved()) unloadProject();
        else removeProject();
    }

    public boolean isEmpty() {
        if(_Project == null) return true;
        return _Project.isEmpty();
    }
}

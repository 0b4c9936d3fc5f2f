/*
 * Keeps the one open editing project for a ProjectManagerClient: its URI and the Project
 * unmarshalled from the file at that URI. Loading, unloading and creating a project all end by
 * notifying OnChangeListeners, and a list change from the client retries a load that has not
 * succeeded yet. Clips removed from the primary track are queued, and their files are deleted only
 * when the project is saved or removed. Saving writes a thumbnail from the first clip, marshals
 * the project to its file and hands a ProjectInfo to the client.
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

public final class ProjectConnection implements ProjectManagerClient.OnProjectListChangeListener {

    private static final String TAG = "Project";

    private final ProjectManagerClient _Client;
    private final ProjectMarshaller _Marshaller = new ProjectMarshaller();
    private final File _WorkspaceDir;
    public interface OnChangeListener {

        void onChange(ProjectConnection connection, Project project);

    }

    /**
     * Registers itself with the client at once, so list changes start arriving before any project
     * is set. createNewProject does nothing while the workspace dir is null.
     */
    public ProjectConnection(Context context, ProjectManagerClient client) {

        _Client = client;
        _Client.addOnProjectListChangeListener(this);

        _WorkspaceDir = ProjectManager.getDefaultWorkspaceDir(context);
    }

    /**
     * With no URI, listeners are only notified, and they receive whatever _Project holds. With a
     * URI whose load has not produced a project, the load is tried again.
     */
    @Override
    public void onProjectListChange(ProjectManagerClient client) {

        if (_ProjectUri == null) {

            dispatchChange();

            return;
        }

        if (_Project == null) {

            loadProject();
        }
    }

    private final ArrayList<OnChangeListener> _OnChangeListenerList = new ArrayList<OnChangeListener>();

    public void addOnChangeListener(
            OnChangeListener listener) {

        _OnChangeListenerList.add(listener);
    }

    public void removeOnChangeListener(
            OnChangeListener listener) {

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
     * A URI path such as a/b/project.json gives the project file, and its parent a/b becomes the
     * project dir. Any missing piece or failed unmarshal returns silently, leaving _Project as it
     * was and dispatching nothing.
     */
    private void internalLoadProject() {

        if (_ProjectUri == null ) {

            return;
        }

        String path = _ProjectUri.getPath();

        if (TextUtils.isEmpty(path)) {

            return;
        }

        File proj_file = new File(path);

        File proj_dir = proj_file.getParentFile();

        if (proj_dir == null) {

            return;
        }

        Project p = _Marshaller.unmarshall(proj_file);

        if (p == null) {

            return;
        }

        p.setProjectDir(proj_dir, proj_file);

        _Project = p;
    }

    public void loadProject() {

        internalLoadProject();

        dispatchChange();
    }

    public void setProjectUri(Uri uri) {


        // Unloading first means a failed load leaves no project rather than the previous one. The
        // previous project's pending deletions are dropped without deleting their files.
        internalUnloadProject();

        _ProjectUri = uri;

        internalLoadProject();

        dispatchChange();
    }

    /**
     * Precondition: a project is loaded. Only layout version 2 gets files. The name is prefix, a
     * dash, the current millis in hex, then suffix: prefix "clip", now 255 and suffix ".mp4" give
     * "clip-FF.mp4". Two calls with the same prefix and suffix in one millisecond get the same
     * name.
     */
    @Nullable
    public File newFile(@Nonnull String prefix, @Nonnull String suffix) {

        if (_Project.getLayoutVersion() != 2) {

            return null;
        }

        File dir = _Project.getProjectDir();

        // == Create the project directory. ==

        if (!dir.isDirectory() && !dir.mkdirs()) {

            return null;
        }

        long now = System.currentTimeMillis();

        return new File(dir, String.format("%s-%X%s", prefix, now, suffix));
    }


    @Nullable
    public File newFile(@Nonnull Track track, @Nonnull String suffix) {
        // Uses the track's id as the name prefix.
        return newFile(track.id, suffix);
    }

    public String newFilename(String suffix) {

        // An empty prefix yields names like "-FF.mp4". Null is passed through when newFile gives
        // no file.
        File file = newFile("", suffix);

        return file != null ? file.getAbsolutePath() : null;
    }

    public void createNewProject() {

        if (_WorkspaceDir == null) {
            return;
        }

        // == Create a new project descriptor. ==

        _PendingDeleteList.clear();

        // The previous project is replaced without unloading, and its pending clip files were
        // dropped above without being deleted.
        _Project = ProjectUtil.newProject(_WorkspaceDir);

        _ProjectUri = _Project.getUri();

        dispatchChange();
    }

    /**
     * 添加一个视频片段
     * @param vb 视频片段
     */
    public void addClip(Clip vb) {

        if (vb == null) {

            return;
        }

        // Precondition: a project is loaded. The preview is marked for regeneration because the
        // clip list changed.
        _Project.getPrimaryTrack().addClip(vb);

        _Project.setGeneratePreview(true);
    }

    /**
     * 保存工程文件
     */
    public void saveProject(UIMode ui_mode) {

        if (_Project == null) {
            return;
        }

        // An empty project is not written. Instead, its pending files are deleted and it is
        // removed from the client.
        if (_Project.isEmpty()) {

            removeProject();

            return;
        }

        _Project.getUIConfig().setUIMode(ui_mode);

        internalSave();

    }

    /**
     * The project dir must already exist, since it is not created here; newFile is what creates
     * it. This relies on the primary track having a clip at index 0.
     */
    private void internalSave() {

        File dir = _Project.getProjectDir();

        if (!dir.isDirectory()) {

            Log.e(TAG, "project dir does not exist, write failed: " + dir);

            return;
        }

        File proj_file = _Project.getProjectFile();

        Clip first = _Project.getPrimaryTrack().getClip(0);

        String video_file = first.videoFile;
        Matrix display_matrix = first.getDisplayMatrix();
        String thumb_name = first.videoFile + ".jpg";


        // A thumbnail failure is only logged; the thumbnail path is still recorded and the save
        // goes on.
        if (!ThumbnailUtil.createVideoThumbnail(video_file, display_matrix, thumb_name)) {

            Log.e(TAG, "failed to generate video thumbnail for " + video_file);
        }

        _Project.setThumbnailFile(new File(thumb_name));

        _Project.updateModifiedTime();

        _Marshaller.marshall(_Project, proj_file);

        // Pending clip files are deleted only after the marshalled project, which no longer lists
        // those clips, has been written.
        commitPendingDeleteList();

        _Client.attachProject(new ProjectInfo(_Project));
    }

    private void internalUnloadProject() {

        // The URI is cleared even when no project is loaded.
        _ProjectUri = null;

        if (_Project == null) {

            return;
        }

        _Project = null;

        _PendingDeleteList.clear();
    }

    public void unloadProject() {

        internalUnloadProject();

        dispatchChange();
    }

    public void removeProject() {

        if (_Project == null) {

            return;
        }

        commitPendingDeleteList();

        // The URI is read before unloadProject, which sets _Project to null.
        Uri uri = _Project.getUri();

        unloadProject();

        _Client.removeProject(uri);
    }

    /**
     * 删除最后一个clip
     * @param videoBean
     */
    public void removeLastClip(Clip videoBean) {

        Track track = _Project.getPrimaryTrack();

        if (track.isEmpty()) { // 不可撤销

            return;
        }

        Clip vb = track.removeLastClip();

        if (videoBean != null) {
            Assert.assertSame(vb, videoBean);
        }

        _PendingDeleteList.add(vb);

        _Project.setGeneratePreview(true);
    }

    private final ArrayList<Clip> _PendingDeleteList = new ArrayList<Clip>();

    /**
     * Each queued clip owns three files: the video, its ".jpg" thumbnail and a ".facePP" side
     * file.
     */
    private void commitPendingDeleteList() {

        for (Clip vb : _PendingDeleteList) {

            FileUtils.deleteFile(vb.videoFile); // 视频文件
            FileUtils.deleteFile(vb.videoFile + ".jpg"); // thumb
            FileUtils.deleteFile(vb.videoFile + ".facePP");
        }

        _PendingDeleteList.clear();
    }

    /**
     * The listener list is iterated directly, so listeners must not add or remove listeners from
     * inside onChange.
     */
    private void dispatchChange() {

        for (OnChangeListener listener : _OnChangeListenerList) {

            listener.onChange(this, _Project);
        }
    }

    public boolean isReady() {
        return _Client.isConnected();
    }

    public void setUIMode(UIMode value) {

        if (_Project == null) {

            return;
        }

        _Project.getUIConfig().setUIMode(value);
    }

    /**
     * Saved means the project file exists on disk, not that the in-memory project matches it.
     */
    public boolean isSaved() {

        if (_Project == null) {

            return false;
        }

        return _Project.getProjectFile().exists();
    }

    public void abandonProject() {

        if (_Project == null) {

            return;
        }

        // A saved project is only unloaded, which keeps its files and drops pending deletions. An
        // unsaved one is removed, which deletes pending clip files and the client's entry.
        if (isSaved()) {

            unloadProject();

        } else {

            removeProject();
        }
    }

    public boolean isEmpty() {
        // Having no project counts as empty.
        return _Project == null ? true : _Project.isEmpty();
    }


}

/*
 * Scans the project workspace on a background thread and collects a ProjectInfo for each draft it
 * can read. Directory-based projects are loaded first, one per subdirectory. Then older
 * single-file .QuProj projects are read: unreadable or imported ones are deleted, and the rest are
 * upgraded by moving the project file and its media into a new directory and rewriting the
 * project. Results accumulate in an internal list that getList returns.
 */
package com.duanqu.qupai.project;

import android.os.AsyncTask;
import android.util.Log;

import com.duanqu.qupai.gallery.MatchSuffixFileFilter;
import com.duanqu.qupai.json.JSONSupport;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class DraftLoaderTask extends AsyncTask<Void, Void, Void> {

    protected final ProjectManager _ProjectManager;
    private final JSONSupport _JSON;

    public DraftLoaderTask(ProjectManager pm, JSONSupport json) {
        _ProjectManager = pm;
        _JSON = json;
    }

    private void loadProjectLayoutVer1() {

        File file = _ProjectManager.getWorkspaceDir();
        File[] proj_list = file.listFiles(new MatchSuffixFileFilter(".QuProj"));
        if (proj_list == null) {
            return;
        }
        for (File proj_file : proj_list) {

            Project p = ProjectUtil.readProject(proj_file , _JSON);
            if (p == null) { // remove unreadable project file
                proj_file.delete();
                continue;
            }
            // Imported projects are dropped before the upgrade, so their files are never moved.
            if (deleteImportedProject(p, proj_file)) {
                continue;
            }

            // A project whose upgrade fails stays on disk as a .QuProj file and is left out of the
            // list.
            if (!upgradeProjectLayout(p, proj_file)) {
                continue;
            }
            _List.add(new ProjectInfo(p));

        }

    }

    /**
     * Returns true, and deletes only the project file, when the track holds exactly one clip whose
     * src equals the render output path, for example both /ws/a.mp4. The video file itself is
     * kept. A null render output or an empty track counts as not imported.
     */
    private boolean deleteImportedProject(Project p, File file) {
        File render_output = p.getRenderOutputFile();
        if(render_output==null){
            return false;
        }
        Track track = p.getPrimaryTrack();
        if (track.isEmpty()) {
            return false;
        }
        if (track.getClipCount() > 1) { // not a imported project
            return false;
        }
        Clip clip = track.getClip(0);
        String video = clip.src;
        if (!render_output.getAbsolutePath().equals(video)) {
            return false;
        }
        file.delete();
        return true;
    }

    private void loadProjectLayoutVer2() {

        File proj_tree_dir = _ProjectManager.getWorkspaceDir();
        File[] candidates = proj_tree_dir.listFiles();
        if (candidates == null) {
            return;
        }

        for (File item : candidates) {
            if(!item.isDirectory()) {
                continue;
            }
            loadProjectLayoutVer2(item);

        }
    }

    private void loadProjectLayoutVer2(File dir) {

        File proj_file = new File(dir, "project.json");
        Project p = ProjectUtil.readProject(proj_file , _JSON);
        // A subdirectory without a readable project.json is skipped and left on disk, unlike
        // unreadable version-one files, which are deleted.
        if (p == null) {
            return;
        }
        p.setProjectDir(dir, proj_file);
        _List.add(new ProjectInfo(p));

    }

    private boolean upgradeProjectLayout(Project p, final File proj_file) {

        if (p.isEmpty()) {
            Log.e(TAG, "cannot upgrade an empty project: " + proj_file);
            return false;
        }

        final String ws_dir = _ProjectManager.getWorkspaceDir().getAbsolutePath();
        final long timestamp = p.getTimestamp();
        final File dir = ProjectUtil.newProjectDir(_ProjectManager.getWorkspaceDir(), timestamp);
        // mkdir fails when the directory already exists or cannot be created; in that case the
        // project file is left untouched.
        if (!dir.mkdir()) {
            Log.e(TAG, "failed to create project dir, upgrade failed: " + dir);
            return false;
        }
        final File proj_file_v2 = Project.getProjectFile(dir);
        // Once this rename succeeds, the method returns true even if some of the media moves below
        // fail.
        if (!proj_file.renameTo(proj_file_v2)) {
            Log.e(TAG, "failed to move project file: " + proj_file + " -> " + proj_file_v2);
            return false;
        }
        p.setProjectDir(dir, proj_file_v2);

        List<Clip> new_clip_list = new ArrayList<Clip>();

        final Track track = p.getPrimaryTrack();
        for (Clip c : track.getClipIterable()) {
            final File video_file = new File(c.src);
            // Clips whose file is missing, or that do not sit directly in the workspace directory,
            // are dropped from the track instead of being kept with stale paths.
            if (!video_file.isFile()) {
                continue;
            }

            if (!ws_dir.equals(video_file.getParent())) {
                Log.e(TAG, "video file is not inside workspace dir, dropped: " + video_file);
                continue;
            }

            File new_video_file = moveFileToDir(video_file, dir);
            c.src = new_video_file.getAbsolutePath();

            new_clip_list.add(c);

            // Moves leftover files whose names start with the video's name, for example a.mp4.jpg
            // next to a.mp4. The video itself has already been moved.
            moveFileFamilyToDir(video_file, dir);
        }
        track.setClipArray(new_clip_list.toArray(new Clip[0]));

        p.setThumbnailFile(moveFileToDir(p.getThumbnailFile(), dir));
        p.setRenderOutputFile(moveFileToDir(p.getRenderOutputFile(), dir));

        // Sweeps files whose names start with the old project file name; the project file itself
        // has already been renamed.
        moveFileFamilyToDir(proj_file, dir);

        // Saves the new clip list and paths so that later runs find the project through the
        // directory scan.
        _ProjectManager.writeProject(p);

        return true;
    }

    /**
     * Moves f into dir under the same name and returns the new path. If the rename fails, it logs
     * the failure and still returns that path. A null f gives null.
     */
    private static File moveFileToDir(File f, File dir) {

        if (f == null) {
            return null;
        }
        File dst = new File(dir, f.getName());
        if (!f.renameTo(dst)) {
            Log.e(TAG, "failed to rename: " + f + " -> " + dst);
        }
        return dst;
    }

    private static void moveFileFamilyToDir(final File prefix, final File dir) {

        final File parent = prefix.getParentFile();
        final String name_prefix = prefix.getName();

        final String[] files = parent.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith(name_prefix);
            }
        });

        for (String filename : files) {
            File src = new File(parent, filename);
            File dst = new File(dir, filename);
            src.renameTo(dst);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Directories are scanned before version-one files because upgrades add their projects to
        // the list directly. A directory scan run afterwards would list those projects a second
        // time.
        loadProjectLayoutVer2();

        loadProjectLayoutVer1();

        return null;
    }

    private final ArrayList<ProjectInfo> _List = new ArrayList<ProjectInfo>();

    /**
     * Returns the live list filled by doInBackground; read it only after the task has finished.
     */
    public List<ProjectInfo> getList() {
        return _List;
    }

    private static final String TAG = "DraftLoaderTask";
}

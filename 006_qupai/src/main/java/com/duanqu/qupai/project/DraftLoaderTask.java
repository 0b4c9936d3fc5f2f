/*
 * Runs in the background to find saved projects in the workspace directory and collect a
 * ProjectInfo for each into a list that getList exposes. The scan first loads the newer layout,
 * where each subdirectory holds its own project file. It then reads the older layout of top-level
 * .QuProj files. An older project is deleted if it cannot be read, or if it is only an imported
 * video whose single clip is its own render output. Otherwise it is moved into a new subdirectory
 * and listed. Because the subdirectory scan runs first, projects upgraded later in the same pass
 * are added to the list only once.
 */
package com.duanqu.qupai.project;

import android.os.AsyncTask;
import android.util.Log;

import com.duanqu.qupai.gallery.MatchSuffixFileFilter;
import com.duanqu.qupai.project.jackson.ProjectMarshaller;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class DraftLoaderTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DraftLoaderTask";

    protected final ProjectManager        _ProjectManager;
    private final   ProjectMarshaller     _Marshaller;

    public DraftLoaderTask(ProjectManager pm) {
        _ProjectManager = pm;
        _Marshaller = pm.getMarshaller();
    }

    private void loadProjectLayoutVer1() {
        File file = _ProjectManager.getWorkspaceDir();

        // listFiles returns null when the workspace is not a readable directory, so nothing is
        // loaded in that case.
        File[] proj_list = file.listFiles(new MatchSuffixFileFilter(".QuProj"));
        if (proj_list == null) {
            return;
        }

        for (File proj_file : proj_list) {
            // A null result marks the file as unreadable, and that project file is deleted.
            Project p = _Marshaller.unmarshall(proj_file);
            if (p == null) {
                // invalid project
                proj_file.delete();
            } else if (deleteImportedProject(p, proj_file)) {
                // do nothing.
            } else if (upgradeProjectLayout(p, proj_file)) {
                // upgrade ok.
                _List.add(new ProjectInfo(p));
            }
        }
    }

    /**
     * the project imported by user.
     */
    private boolean deleteImportedProject(Project p, File file) {
        // not render ok
        File render_output = p.getRenderOutputFile();
        if (render_output == null) {
            return false;
        }
        // not imported video only
        Track track = p.getPrimaryTrack();
        // Checking isEmpty first keeps getClip(0) from being reached on a track with no clips.
        if (track.isEmpty() || track.getClipCount() > 1) {
            return false;
        }
        // primary video is similar to the render output.
        String video = track.getClip(0).videoFile;
        if ( ! render_output.getAbsolutePath().equals(video)) {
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
            if (item.isDirectory()) {
                loadProjectLayoutVer2(item);
            }
        }
    }

    private void loadProjectLayoutVer2(File dir) {
        File proj_file = new File(dir, "project.json");
        Project p = _Marshaller.unmarshall(proj_file);
        // A directory whose project file does not unmarshall is skipped and left in place.
        if (p != null) {
            p.setProjectDir(dir, proj_file);
            _List.add(new ProjectInfo(p));
        }
    }

    /**
     * if it is ver1 layout:
     * split video files into sub-dir.
     * move rendered file into same dir.
     */
    private boolean upgradeProjectLayout(Project p, File proj_file) {
        if (p.isEmpty()) {
            Log.e(TAG, "cannot upgrade an empty project: " + proj_file);
            return false;
        }

        String ws_dir = _ProjectManager.getWorkspaceDir().getAbsolutePath();
        long timestamp = p.getTimestamp();

        // mkdir fails when the directory already exists. In that case the upgrade is abandoned and
        // the project stays at top level and is not listed.
        File dir = ProjectUtil.newProjectDir(_ProjectManager.getWorkspaceDir(), timestamp);
        if ( ! dir.mkdir()) {
            Log.e(TAG, "failed to create project dir, upgrade failed: " + dir);
            return false;
        }

        File proj_file_v2 = Project.getProjectFile(dir);
        if ( ! proj_file.renameTo(proj_file_v2)) {
            Log.e(TAG, "failed to move project file: " + proj_file + " -> " + proj_file_v2);
            return false;
        }

        p.setProjectDir(dir, proj_file_v2);

        List<Clip> new_clip_list = new ArrayList<Clip>();

        Track track = p.getPrimaryTrack();
        // Keeps only clips whose file exists and sits directly in the workspace directory. The
        // comparison is by string, so "/ws/a.mp4" has parent "/ws" and matches a workspace path of
        // "/ws". Every other clip is dropped from the rewritten track.
        for (Clip c : track.getClipIterable()) {
            File video_file = new File(c.videoFile);
            if ( ! video_file.isFile()) {
                continue;
            }

            if ( ! ws_dir.equals(video_file.getParent())) {
                Log.e(TAG, "video file is not inside workspace dir, dropped: " + video_file);
                continue;
            }

            File new_video_file = moveFileToDir(video_file, dir);
            c.videoFile = new_video_file.getAbsolutePath();

            new_clip_list.add(c);

            // Moves the remaining files that share the clip's name prefix, for example "a.mp4.idx"
            // next to "a.mp4".
            moveFileFamilyToDir(video_file, dir);
        }

        track.setClipArray(new_clip_list.toArray(new Clip[0]));

        p.setThumbnailFile(moveFileToDir(p.getThumbnailFile(), dir));
        p.setRenderOutputFile(moveFileToDir(p.getRenderOutputFile(), dir));

        // proj_file still names its old workspace path, so this moves the leftover files whose
        // names start with the old project file name.
        moveFileFamilyToDir(proj_file, dir);

        /* now project.json is sync.*/
        _ProjectManager.writeProject(p);

        return true;
    }

    private static File moveFileToDir(File f, File dir) {
        if (f == null) {
            return null;
        }
        File dst = new File(dir, f.getName());
        // The destination is returned even when the rename fails; the failure is only logged.
        if ( ! f.renameTo(dst)) {
            Log.e(TAG, "failed to rename: " + f + " -> " + dst);
        }
        return dst;
    }

    /**
     * move file as well as auxiliary files
     */
    private static void moveFileFamilyToDir(File prefix, File dir) {
        File parent = prefix.getParentFile();
        final String name_prefix = prefix.getName();

        String[] files = parent.list(new FilenameFilter() {
            @Override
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

    /**
     * The newer layout is scanned before the older one; in the reverse order, directories created
     * by the upgrade would be loaded a second time.
     */
    @Override
    protected Void doInBackground(Void... params) {
        loadProjectLayoutVer2();
        loadProjectLayoutVer1();

        return null;
    }

    // Application Data
    private final ArrayList<ProjectInfo> _List = new ArrayList<ProjectInfo>();

    public List<ProjectInfo> getList() {
        return _List;
    }

}

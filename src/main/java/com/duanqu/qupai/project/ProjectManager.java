/*
 * Keeps an in-memory map of project descriptors for one workspace directory, keyed by project-file
 * Uri. Pluggable loaders fill the map: addLoader switches the state to LOADING and starts the
 * loader, and when the last pending loader reports back through onLoaderComplete, clients get a
 * list change and then LOADED. A FileObserver watching the workspace for deletions drops the
 * matching entries. Deletion events are posted to a Handler, so map changes run on the thread that
 * built the manager. onStop cancels pending loaders, and onDestroy stops the observer.
 */
package com.duanqu.qupai.project;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;

import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.media.ThumbnailUtil;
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

public class ProjectManager {

    private static final String  TAG = "ProjectManager";

    /**
     * Returns the workspace under the app's external files directory, named by a string resource,
     * and creates it if needed. Returns null when external storage is unavailable or the directory
     * could not be made.
     */
    public static File getDefaultWorkspaceDir(Context ctx){
        String workspace_dir_name = ctx.getString(R.string.qupai_media_workspace_dir);

        final File root_dir = ctx.getExternalFilesDir(null);
        if(null == root_dir) {
            return null;
        }

        File ret = new File(root_dir, workspace_dir_name);
        // The mkdirs result is ignored; the isDirectory check below covers both an existing
        // directory and a failed creation.
        ret.mkdirs();
        if(!ret.isDirectory()) {
            return null;
        }

        return ret;
    }

    private final JSONSupport  _JSON;
    public JSONSupport getJSONSupport(){
        return _JSON;
    }

	/**
	 * Creates both directories if missing and puts a .nomedia marker in the temp directory so
	 * media scanners skip it. The Handler field is created during construction, so the
	 * constructing thread must have a Looper.
	 */
	public ProjectManager(
			@Nonnull File         proj_dir,
			@Nonnull File         temp_dir,
			@Nonnull JSONSupport  json
			){
		_JSON = json;

		_WorkspaceDir = proj_dir;
		if(! _WorkspaceDir.isDirectory()){
			FileUtils.makeDirectory(_WorkspaceDir);
		}

		_TempDir = temp_dir;
		if(! _TempDir.isDirectory()){
			FileUtils.makeDirectory(_TempDir);
		}

		final File nomedia = new File(_TempDir, ".nomedia");
		try {
			// createNewFile only returns false when the marker already exists, so building the
			// manager again does no harm.
			nomedia.createNewFile();
		}
		catch (IOException e) {
			Log.e(TAG, "unable to create nomedia file", e);
		}

		// The watch is not recursive, so path is the name of an entry deleted directly inside the
		// workspace.
		_FileObserver = new FileObserver(_WorkspaceDir.getPath(), FileObserver.DELETE) {

			@Override
			public void onEvent (int event, final String path) {
				if(path == null) {
					Log.w(TAG, "received an event without the filename: " + event);
					return;
				}
				// onEvent runs on the observer's own thread; posting moves the map change and
				// client callbacks onto the Handler's thread.
				_Handler.post(new Runnable() {
					public void run() {
                        onProjectDirDeleted(path);
					}
				});
			}
		};
        _FileObserver.startWatching();
	}

    public File getWorkspaceDir(){return _WorkspaceDir;}

	public static interface Loader {

		public void start(ProjectManager manager);
		public void cancel();

	}

	/**
	 * The state is set before start, so a loader that finishes synchronously inside start still
	 * leaves the manager LOADED.
	 */
	public void addLoader(Loader loader){
		_LoaderList.add(loader);
		setState(State.LOADING);
		loader.start(this);
	}

	/**
	 * Clients are notified only once no loaders remain.
	 */
	public void onLoaderComplete(Loader loader){
		_LoaderList.remove(loader);
		if(_LoaderList.isEmpty()) {
            onProjectListChange();
			setState(State.LOADED);
		}
	}

    /**
     * Keys are Uris, so attaching a project with an existing Uri replaces the earlier entry.
     */
    public void attachProject(ProjectInfo info){
        _ProjectFileMap.put(info.getUri(), info);
        onProjectListChange();
    }

    public void attachProject(List<ProjectInfo> list) {
        for(ProjectInfo p: list) {
            _ProjectFileMap.put(p.getUri(), p);
        }
        onProjectListChange();
    }

    /**
     * Clients are notified even when the Uri was not in the map.
     */
    private void detachProject(Uri uri){
        _ProjectFileMap.remove(uri);
        onProjectListChange();
    }

    @Deprecated
    public void writeProject(Project p){
        writeProjectVer2(p);
    }

    /**
     * The project directory must exist. The thumbnail is made from the first clip of the primary
     * track and saved next to its source, so "v.mp4" gives "v.mp4.jpg". A thumbnail failure is
     * only logged, and the project file is still written.
     */
    @Deprecated
    private void writeProjectVer2(Project p) {
        File dir = p.getProjectDir();
        if(!dir.isDirectory()) {
            Log.e(TAG, "project dir does not exist, write failed: " + dir);
            return;
        }

        File proj_file = p.getProjectFile();
        Clip first = p.getPrimaryTrack().getClip(0);
        String video_file = first.src;
        Matrix display_matrix = first.getDisplayMatrix();
        String thumb_name = first.src + ".jpg";
        if(!ThumbnailUtil.createVideoThumbnail(video_file, display_matrix, thumb_name)){
            Log.e(TAG, "failed to generate video thumbnail for " + video_file);
        }
        p.setThumbnailFile(new File(thumb_name));
        p.updateModifiedTime();

        ProjectUtil.writeProject(p, proj_file, _JSON);
    }

    private final HashMap<Uri, ProjectInfo> _ProjectFileMap = new HashMap();

	private final ArrayList<Loader> _LoaderList = new ArrayList<Loader>();

	private enum State{

		LOADING,
		LOADED,

	}

	private       State _State = State.LOADED;
	/**
	 * Returning early on an unchanged state means clients see only real transitions.
	 */
	private void setState(State state){
		if(state == _State){
			return;
		}
		_State = state;
		for(Client l : _ClientList){
			l.onStateChange(this);
		}
	}

	public static interface Client {

        public void onProjectListChange(ProjectManager manager);

        public void onStateChange(ProjectManager manager);

	}

	private final ArrayList<Client> _ClientList = new ArrayList<Client>();

	public void addClient(Client listener){
		_ClientList.add(listener);
	}

	public void removeClient(Client listener){
		_ClientList.remove(listener);
	}

    private void onProjectListChange(){
        for(Client l : _ClientList){
            l.onProjectListChange(this);
        }
    }

    /**
     * Returns the map's live values view, in no particular order; sort with BY_MODIFIED_TIME_DESC
     * if needed.
     */
    public Collection<ProjectInfo> getProjectCollection(){
		return _ProjectFileMap.values();
	}

    public boolean isLoading(){
        return _State == State.LOADING;
    }

	private final File          _TempDir;
	private final File          _WorkspaceDir;

    public static final Comparator<ProjectInfo> BY_MODIFIED_TIME_DESC = new Comparator<ProjectInfo>() {
        @Override
        public int compare(ProjectInfo lhs, ProjectInfo rhs) {
            // Newest first: with lhs at 100 and rhs at 200, signum(100) is 1, so lhs sorts after
            // rhs.
            return MathUtil.signum(rhs.getTimestamp() - lhs.getTimestamp());
        }
    };

	/**
	 * Loaders are cancelled without waiting and the list is cleared, so the state returns to
	 * LOADED without a list-change notification.
	 */
	public void onStop(){

		for(Loader loader : _LoaderList) {
			loader.cancel();
        }
        _LoaderList.clear();

		setState(State.LOADED);
	}

    private final FileObserver  _FileObserver;

    public void onDestroy() {
        _FileObserver.stopWatching();
    }

    private final Handler _Handler = new Handler();

    /**
     * Turns the deleted entry's name into its project-file Uri and detaches that entry.
     */
    private void onProjectDirDeleted(String path){
        File file = Project.getProjectFile(new File(_WorkspaceDir, path));
        Uri uri = Uri.fromFile(file);
        detachProject(uri);
    }
}

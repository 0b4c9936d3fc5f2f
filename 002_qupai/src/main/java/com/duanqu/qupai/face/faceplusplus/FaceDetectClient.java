/*
 * Tracks face data across the clips of a recording session, using a task manager and wrapper list
 * that it gets by binding to FaceDetectService. When a recorder session notifies it, it walks the
 * clips and gives each clip a start offset on the combined timeline. It adds a wrapper for each
 * clip that needs detection and starts a native detection task unless the clip is already
 * detected. Each query maps a global time to the wrapper that covers it, then answers from that
 * clip's saved face template if one can be read, or else from the running tasks.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.os.IBinder;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.FaceTemplate;
import com.duanqu.qupai.face.FaceToolSets;
import com.duanqu.qupai.face.FacesWrapper;
import com.duanqu.qupai.face.PositionInfo;
import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.RecorderSession;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

import java.io.File;
import java.util.List;

public class FaceDetectClient implements ServiceConnection, Observer{

	public static final String TAG = "FaceDetect";

	/**
	 * _Manager and _WrapperList come from the service binder. Both stay null until
	 * onServiceConnected and go back to null on disconnect, which is why the public methods check
	 * them first.
	 */
	private FaceDetectTaskManager _Manager;
	private List<FacesWrapper> _WrapperList;
	private final FaceToolSets _Tools = new FaceToolSets();
	/**
	 * A scratch decomposer shared by update and addRemainingFaceDetectTasks. decomposeTSR fills
	 * scaleX, scaleY and the rotation, which are read right after to configure the task, so the
	 * two loops must not interleave.
	 */
	private final MatrixUtil _Util = new MatrixUtil();

	private Context							_TestContext;
	/**
	 * bindService is asynchronous, so the manager and wrapper list exist only after
	 * onServiceConnected runs; calls made before then return null, false or nothing. The context
	 * is kept and passed to the task manager before each new task.
	 */
	public void onCreate(Context c){
		_TestContext = c;
		Intent i = new Intent(c, FaceDetectService.class);
		c.bindService(i, this, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Must pair with onCreate on the same context; Android throws IllegalArgumentException when
	 * unbinding a connection that was never bound.
	 */
	public void onDestroy(Context c){
		c.unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		FaceDetectService.LocalBinder binder = (FaceDetectService.LocalBinder)service;
		_Manager = binder.getTaskManager();
		_WrapperList = binder.getTemplateWrapperList();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		_Manager = null;
		_WrapperList = null;
	}

	public void removeTaskByVideoFile(String file){
		if(_Manager == null){
			return ;
		}
		_Manager.removeTaskByVideoFile(file);
	}

	/**
	 * Removes only the first wrapper whose video file matches. The break right after remove ends
	 * the loop before the iterator touches the changed list.
	 */
	public void removeTemplateWrapper(String file){
		if(_WrapperList == null || _WrapperList.size() == 0){
			return ;
		}
		for(FacesWrapper wrapper : _WrapperList){
			if(wrapper.videoFile.equals(file)){
				_WrapperList.remove(wrapper);
				break;
			}
		}
	}

	public FaceSet getFrontFaceSet(long timeNano){
		if(_Manager == null){
			return null;
		}
		FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timeNano);
		if(wrapper == null){
			return null;
		}
		// Unlike the other lookups, this reads the template on every call and does not cache it.
		FaceTemplate template = _Tools.readFaceTemplate(wrapper.videoFile);
		// A saved template answers from its file; otherwise the running task is asked. Both use
		// the clip-local time, for example 4,500,000,000 - 3,000,000,000 = 1,500,000,000 for a
		// clip starting at 3,000,000,000.
		if(template != null){
			return _Tools.findFaceSet(template, timeNano - wrapper.startTimeNano);
		}else{
			return _Manager.getFrontFaceSet(timeNano - wrapper.startTimeNano);
		}
	}

	public boolean haveFace(long timeNano){
		if(_Manager == null || _WrapperList == null){
			return false;
		}
		FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timeNano);
		if(wrapper == null){
			return false;
		}
		// The template is cached on the wrapper, so its file is read until a read succeeds; a null
		// result means the read is tried again on later calls.
		if(wrapper.faceTemplate == null){
			wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
		}
		if(wrapper.faceTemplate != null){
			return _Tools.haveFace(wrapper.faceTemplate, timeNano - wrapper.startTimeNano);
		}else{
			return _Manager.haveFace(timeNano - wrapper.startTimeNano);
		}
	}

	public PositionInfo getBigFace(DynamicImage dynamic, long timeNano){
		if(_Manager == null || _WrapperList == null){
			return null;
		}
		FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timeNano);
		if(wrapper == null){
			return null;
		}
		PositionInfo info = null;
		if(wrapper.faceTemplate == null){
			wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
		}
		if(wrapper.faceTemplate != null){
			info = _Tools.getBigFace(dynamic, wrapper.faceTemplate, timeNano - wrapper.startTimeNano);
		}else{
			FaceSet frontSet = _Manager.getFrontFaceSet(timeNano - wrapper.startTimeNano);
			FaceSet backSet  = _Manager.getBackFaceSet(timeNano - wrapper.startTimeNano);
			// Interpolation needs face sets on both sides of the time; if either is missing, no
			// position is returned.
			if((frontSet != null) && (backSet != null)){
				Log.d(TAG, frontSet.toString());
				Log.d(TAG, backSet.toString());
				info = _Tools.positionInterpolate(dynamic, frontSet, backSet, timeNano - wrapper.startTimeNano);
			}else{
				info = null;
			}
		}
		if(info != null){
			Log.d(TAG, info.toString());
		}
		return info;
	}

	/**
	 * Works like getBigFace but follows the face with the given id, in both the template path and
	 * the interpolated path.
	 */
	public PositionInfo getFace(DynamicImage dynamic, int id, long timeNano){
		if(_Manager == null || _WrapperList == null){
			return null;
		}
		FacesWrapper wrapper = _Tools.findTemplateWrapper(_WrapperList, timeNano);
		if(wrapper == null){
			return null;
		}
		PositionInfo info = null;
		if(wrapper.faceTemplate == null){
			wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
		}
		if(wrapper.faceTemplate != null){
			info = _Tools.getFace(dynamic, wrapper.faceTemplate, id, timeNano - wrapper.startTimeNano);
		}else{
			FaceSet frontSet = _Manager.getFrontFaceSet(timeNano - wrapper.startTimeNano);
			FaceSet backSet  = _Manager.getBackFaceSet(timeNano - wrapper.startTimeNano);
			if((frontSet != null) && (backSet != null)){
				info = _Tools.positionInterpolate(dynamic, frontSet, backSet, id, timeNano - wrapper.startTimeNano);
			}else{
				info = null;
			}
		}
		if(info != null){
			Log.d(TAG, info.toString());
		}
		return info;
	}

	/**
	 * Walks the wrappers in order, loading each template. The first wrapper with no template hands
	 * the answer to the manager's sticky flag, so later wrappers are not examined.
	 */
	public boolean haveFace(){
		if(_WrapperList != null){
			for(FacesWrapper wrapper : _WrapperList){
				if(wrapper.faceTemplate == null){
					wrapper.faceTemplate = _Tools.readFaceTemplate(wrapper.videoFile);
				}
				if(wrapper.faceTemplate == null && _Manager != null){
					return _Manager.getHaveFace();
				}
				if(_Tools.haveFace(wrapper.faceTemplate)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True once the manager's task list is empty, meaning every started task has completed; false
	 * while unbound.
	 */
	public boolean finish(){
		if(_WrapperList != null){
		}
		if(_Manager == null){
			return false;
		}
		return _Manager.finish();
	}

	public long getDurationNano(){
		if(_WrapperList == null || _WrapperList.size() == 0){
			return 0;
		}
		// Relies on wrappers being appended in timeline order, so the last one's finish time is
		// the total length.
		return _WrapperList.get(_WrapperList.size()-1).finishTimeNano;
	}

	@Override
	public void update(Observable target, Object source) {
		RecorderSession session = (RecorderSession)source;
		if(_Manager == null){
			Log.e(TAG, "Face Detect Manager is null");
			return;
		}
		ClipManager manager = session.getClipManager();
		int count = manager.getClipCount();
		if(count == 0){
			return;
		}
		// startNano advances by every clip's duration, skipped clips included, so each wrapper's
		// range matches its place on the timeline. Clips of 2 and 3 seconds give the ranges 0 to 2
		// and 2 to 5 seconds.
		long startNano = 0;
		for(int i=0; i<count; i++){
			if(needDetect(manager.getClip(i))){
				Clip clip = manager.getClip(i);
				_Util.decomposeTSR(clip.getDisplayMatrix());
				addTemplateWrapper(clip.videoFile, startNano, startNano+clip.getDurationNano(), new Matrix());
				if(!_Tools.isDetected(clip.videoFile)){
					_Manager.setContext(_TestContext);
					FaceDetectTask task = _Manager.addFaceDetectTask();
					task.setVideoFile(clip.videoFile);
					boolean bMirrord = false;
					// Mirrored means scales of equal size and opposite sign. scaleX -1 and scaleY
					// 1 sum to 0 and differ, so the clip is mirrored; both 0 sum to 0 but are
					// equal, so it is not.
					if(_Util.scaleX + _Util.scaleY == 0 && _Util.scaleX != _Util.scaleY){
						bMirrord = true;
					}
					// The task is configured and realized before its times are set and start is
					// called. The rotation is truncated to whole degrees.
					task.configure((int)_Util.getRotationDeg(),bMirrord);
					task.realize();
					task.setVideoStartTime(startNano);
					task.setVideoFinishTime(startNano+clip.getDurationNano());
					task.start();
					Log.d(TAG,"FaceDetectTask start");
				}
			}
			startNano += manager.getClip(i).getDurationNano();
		}

	}

	/**
	 * A clip needs detection only if its recording completed, no .facePP result sits beside it and
	 * no task for it is already listed. Requires _Manager to be non-null, which update checks
	 * first.
	 */
	private boolean needDetect(Clip clip) {
		if(clip.getState() != Clip.State.COMPLETED)
			return false;

		final File detectFile = new File(clip.videoFile + ".facePP");
		if(detectFile.exists()){
			return false; 
		}

		if(_Manager.findFaceDetectTaskByVideoFile(clip.videoFile) != null){
			return false;
		}

		return true;
	}

	private void addTemplateWrapper(String videoFile, long startNano, long finishNano, Matrix matrix){
		FacesWrapper wrapper = new FacesWrapper(videoFile, startNano, finishNano, matrix);
		// The wrapper is appended, so callers must add in timeline order for the range lookups and
		// getDurationNano.
		_WrapperList.add(wrapper);
	}

	/**
	 * Adds a wrapper, and a detection task when isDetected is false, for each clip not yet listed.
	 * Clips already present only move the running start offset forward.
	 */
	public void addRemainingFaceDetectTasks(ClipManager clipManager){
		if(_WrapperList == null){
			return;
		}

		long startNano = 0;
		for(int i=0; i<clipManager.getClipCount(); ++i){
			Clip clip = clipManager.getClip(i);
			_Util.decomposeTSR(clip.getDisplayMatrix());
			if(_Tools.findTemplateWrapper(_WrapperList, clip.videoFile) == null){
				addTemplateWrapper(clip.videoFile, startNano, startNano+clip.getDurationNano(), new Matrix());
				if(!_Tools.isDetected(clip.videoFile)){
					_Manager.setContext(_TestContext);
					FaceDetectTask task = _Manager.addFaceDetectTask();
					task.setVideoFile(clip.videoFile);
					boolean bMirrord = false;
					if(_Util.scaleX + _Util.scaleY == 0 && _Util.scaleX != _Util.scaleY){
						bMirrord = true;
					}
					task.configure((int)_Util.getRotationDeg(),bMirrord);
					task.realize();
					task.setVideoStartTime(startNano);
					task.setVideoFinishTime(startNano+clip.getDurationNano());
					task.start();
					Log.d(TAG,"FaceDetectTask start");
				}
			}
			startNano += clip.getDurationNano();
		}
	}

	public void clearFacesWrapperList(){
		if(_WrapperList != null)
			_WrapperList.clear();
	}

}

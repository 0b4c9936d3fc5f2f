/*
 * Holds the detection tasks still running and answers time-based queries by routing each to the
 * first task whose start-to-finish range holds the time. Every task made here gets a listener that
 * stops, disposes and removes it on completion, so an empty list means all work is done. Any task
 * that reports a face sets a flag that then stays true. The static block loads the native library
 * the tasks call into.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.content.Context;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.utils.Assert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceDetectTaskManager {

	public static final String TAG = "FaceDetectTaskManager";
	private List<FaceDetectTask> _TaskList = new ArrayList<FaceDetectTask>();
	
	private boolean _HaveFace = false;
	
	private Context                                       _TestContext;
	
	public void setContext(Context c){
		_TestContext = c;
	}
	
	public boolean getHaveFace(){
		return _HaveFace;
	}
	
	public FaceDetectTask addFaceDetectTask(){
		FaceDetectTask task = new FaceDetectTask();
		FaceDetectTask.OnCompletionListener listener = new FaceDetectTask.OnCompletionListener() {
			@Override
			public void OnCompletion(FaceDetectTask task) {
				task.stop();
				task.dispose();
				// The task must still be in the list; the assertion catches a completion delivered
				// twice.
				boolean ret = _TaskList.remove(task);
				Assert.assertTrue(ret);
			}
			@Override
			public void OnHaveFace(FaceDetectTask task) {
				_HaveFace = true;
			}
		};
		task.setCompletionListener(listener);
		_TaskList.add(task);
		return task;
	}
	
	public void removeTaskByVideoFile(String file){
		FaceDetectTask task = findFaceDetectTaskByVideoFile(file);
		if(task != null){
			abortFaceDetectTask(task);
		}
	}

	/**
	 * Aborting leaves the task in the list; tasks leave the list only through the completion
	 * listener.
	 */
	public void abortFaceDetectTask(FaceDetectTask task){
		
		task.abort();
	}

	public void removeFaceFile(String file) {
		File video = new File(file);
		File faceFile = new File(file + ".facePP");
		// The result file is deleted only when its video is gone, so results for existing videos
		// are kept.
		if(!video.exists() && faceFile.exists()){
			boolean res = faceFile.delete();
			Assert.assertTrue(res);
		}
	}

	public  FaceDetectTask findFaceDetectTaskByVideoFile(String str){
		for(FaceDetectTask task : _TaskList){
			if(task.getVideoFile().equals(str)){
				return task;
			}
		}
		return null;
	}

	public boolean finish(){
		if(_TaskList.size() <= 0){
			return true;
		}else{
			return false;
		}
	}

	public Face getFrontFace(long timeNano, int id){
		// Unlike the face-set lookups, this method and haveFace assert a non-empty list instead of
		// returning early.
		Assert.assertGreaterThan(_TaskList.size(),0);
		for(FaceDetectTask task : _TaskList){
			// Ranges are half-open: a task spanning 0 to 2,000,000,000 covers 1,999,999,999 but
			// not 2,000,000,000, which goes to the next task.
			if(timeNano >= task.getVideoStartTime() && timeNano < task.getVideoFinishTime()){
				return task.getFrontFace(timeNano, id);
			}
		}
		return null;
	}

	public boolean haveFace(long timeNano){
		Assert.assertGreaterThan(_TaskList.size(), 0);
		for(FaceDetectTask task: _TaskList){
			if(timeNano >= task.getVideoStartTime() && timeNano < task.getVideoFinishTime()){
				return task.haveFace(timeNano);
			}
		}
		return false;
	}

	public FaceSet getFrontFaceSet(long timeNano){
		if(_TaskList.size() == 0){
			return null;
		}
		Assert.assertGreaterThan(_TaskList.size(),0);
		for(FaceDetectTask task : _TaskList){
			if(timeNano >= task.getVideoStartTime() && timeNano < task.getVideoFinishTime())
				return task.getFrontFaceSet(timeNano);
		}
		return null;
	}

	public FaceSet getBackFaceSet(long timeNano){
		if(_TaskList.size() == 0){
			return null;
		}
		Assert.assertGreaterThan(_TaskList.size(),0);
		for(FaceDetectTask task : _TaskList){
			if(timeNano >= task.getVideoStartTime() && timeNano < task.getVideoFinishTime())
				return task.getBackFaceSet(timeNano);
		}     
		return null;
	}

	static{
		try{
			System.loadLibrary("megvii");
	    }catch(Exception e){

	    }
	}
}

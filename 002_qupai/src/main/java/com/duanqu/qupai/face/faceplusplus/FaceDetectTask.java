/*
 * Wraps one native face-detection job over a video file. The setters pass the input, output path
 * and orientation to native code, start begins detection, and the native side later calls
 * notifyCompletion or notifyHaveFace. Those callbacks are posted through a Handler made on the
 * constructing thread, so the listener runs on that thread rather than the native one. Face and
 * face-set queries go straight to native code with a time inside the clip.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;

public class FaceDetectTask extends ANativeObject{

	public static final String TAG = "FaceDetectTask";
	private static final int WHAT_TASK_COMPLETION = 1;
	private static final int WHAT_TASK_HAVE_FACE = 2;

	private String											_VideoFile;
	private long											_VideoStartTime;
	private long 											_VideoFinishTime;
	private long 											_StartNano;
	private OnCompletionListener 							_CompletionListener;

	public static interface OnCompletionListener{
		public void OnCompletion(FaceDetectTask task);
		public void OnHaveFace(FaceDetectTask task);
	}

	public void setCompletionListener(OnCompletionListener listener){
		_CompletionListener = listener;
	}

	public FaceDetectTask() {
		_initialize();
		// Handler(Callback) binds to the calling thread's Looper, so the task must be built on a
		// thread that has one. CALLBACK is already set here, because field initializers run before
		// the constructor body.
		_Handler = new Handler(CALLBACK);
	}

	public void setVideoStartTime(long startNano){
		_VideoStartTime = startNano;
	}

	public long getVideoStartTime(){
		return _VideoStartTime;
	}

	public void setVideoFinishTime(long finishNano){
		_VideoFinishTime = finishNano;
	}

	public long getVideoFinishTime(){
		return _VideoFinishTime;
	}

	/**
	 * The result file is the video path plus .facePP, the name the client checks to decide whether
	 * a clip still needs detection.
	 */
	public void setVideoFile(String file){
		_VideoFile = file;
		_setInput(_VideoFile);
		_setOutput(_VideoFile+".facePP");
	}

	public String getVideoFile(){
		return _VideoFile;
	}

	public int realize(){
		return  _realize();
	}
	public void configure(int rotate, boolean mirror){
		_configure(rotate, mirror);
	}

	public FaceSet getFrontFaceSet(long timeNano){
		return _getFrontFaceSet(timeNano);
	}

	public FaceSet getBackFaceSet(long timeNano){
		return _getBackFaceSet(timeNano);
	}

	public Face getFrontFace(long timeNano, int id){
		return _getFrontFace(timeNano, id);
	}

	public Face getBackFace(long timeNano, int id){
		return _getBackFace(timeNano, id);
	}

	public Face getFrontBigFace(long timeNano){
		return _getFrontBigFace(timeNano);
	}

	public Face getBackBigFace(long timeNano){
		return _getBackBigFace(timeNano);
	}

	/**
	 * Reports a face only when a big face exists both before and after the time; one side alone
	 * gives false.
	 */
	public boolean haveFace(long timeNano){
		Face front = getFrontBigFace(timeNano);
		Face back = getBackBigFace(timeNano);
		if(front != null && back != null){
			return true;
		}else{
			return false;
		}
	}



	public void start(){
		_StartNano = System.nanoTime();
		_start();
	}

	public void stop(){
		_stop();
	}

	public void abort(){
		_abort();
	}

	public void dispose(){
		_dispose();
	}

	/**
	 * Seconds since start was called; for example, 2,500,000,000 ns elapsed gives 2.5.
	 */
	public float getDuration(){
		return (float) (System.nanoTime() - _StartNano) / 1000000000;
	}

	@CalledByNative
	private void notifyCompletion(){
		Log.d(TAG, "Face Detect Task Completion");
		_Handler.obtainMessage(WHAT_TASK_COMPLETION, this).sendToTarget();
	}

	@CalledByNative
	private void notifyHaveFace(){
		Log.d(TAG, "Video have face");
		_Handler.obtainMessage(WHAT_TASK_HAVE_FACE, this).sendToTarget();
	}

	private native void	  _initialize();
	private native void   _setInput(String input);
	private native void   _setOutput(String output);
	private native void _configure(int rotate, boolean mirror);
	private native int 	_realize();
	private native Face		 _getFrontFace(long timeNano, int id);
	private native Face      _getBackFace(long timeNano, int id);
	private native Face		 _getFrontBigFace(long timeNano);
	private native Face		 _getBackBigFace(long timeNano);
	private native FaceSet _getFrontFaceSet(long timeNano);
	private native FaceSet _getBackFaceSet(long timeNano);
	private native void	  _start();
	private native void	  _stop();
	private native void	  _abort();
	private native void	  _dispose();

	private final Handler.Callback CALLBACK = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case WHAT_TASK_COMPLETION:
				// The listener is called without a null check, so setCompletionListener must be
				// called before start.
				_CompletionListener.OnCompletion((FaceDetectTask)msg.obj);
				break;
			case WHAT_TASK_HAVE_FACE:
				_CompletionListener.OnHaveFace((FaceDetectTask)msg.obj);
				break;
			default:
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
		}
	};
	private Handler _Handler;

}

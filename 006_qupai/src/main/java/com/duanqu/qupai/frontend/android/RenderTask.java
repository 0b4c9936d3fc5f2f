/*
 * Wraps a native rendering job. The constructor creates the native side, the setters pass the
 * output path, bitrate and source paths down to it, and start, stop and dispose drive it. Native
 * code reports back through the two @CalledByNative methods, which forward progress and completion
 * to the registered listeners. The progress start and total values are kept only on the Java side
 * and are not passed to native code here.
 */
package com.duanqu.qupai.frontend.android;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;

public class RenderTask extends ANativeObject{
	
	private OnCompletionListener _OnCompletionListener;
	private OnProgressListener _OnProgressListener;
	
	private int _ProgressStart;
	private int _ProgressTotal;
	private float _Duration;
	
	public RenderTask(){
		_initialize();
	}
	
	public void setOnCompletionListener(OnCompletionListener l){
		_OnCompletionListener = l;
	}
	
	public void setOnProgressListener(OnProgressListener l){
		_OnProgressListener = l;
	}
	
	public void setOutputURL(String p){
		_setOutputURL(p);
	}
	
	public void setVideoBitrate(int b){
		_setVideoBitrate(b);
	}
	
	public void setSource(String videoPath, String audioPath){
		_setSource(videoPath, audioPath);
		// The duration is read from native code once, here, and cached, so getDuration returns 0
		// until a source has been set.
		_Duration = _getDuration();
	}
	
	public float getDuration(){
		return _Duration;
	}
	
	public void setProgressStart(int start)
	{
		_ProgressStart = start;
	}
	
	public int getProgressStart()
	{
		return _ProgressStart;
	}
	
	public void setProgressTotal(int total)
	{
		_ProgressTotal = total;
	}
	
	public int getProgressTotal()
	{
		return _ProgressTotal;
	}
	
	public void start(){
		_start();
	}
	
	public void stop(){
		_stop();
	}
	
	public void dispose(){
		_dispose();
	}
	
	@CalledByNative
	private void notifyProgress(float progress){
		if(_OnProgressListener != null){
			_OnProgressListener.onProgress(this, progress);
		}
	}
	
	@CalledByNative
	private void notifyCompletion(){
		_OnCompletionListener.onCompletion(this);
	}

	private native void _initialize();
	private native void _setOutputURL(String url);
	private native void _setSource(String videoPath, String audioPath);
	private native void _setVideoBitrate(int bitrate);
	private native float _getDuration();
	private native void _start();
	private native void _stop();
	private native void _dispose();
	
	public interface OnProgressListener{
		public void onProgress(RenderTask task, float progress);
	}
	
	public interface OnCompletionListener{
		public void onCompletion(RenderTask task);
	}
}

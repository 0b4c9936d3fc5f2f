/*
 * Wraps one native face detection job for a single video file. setVideoFile sets the native input
 * and an output of the file path plus ".facePP", then the caller configures, realizes, sets the
 * timeline range and starts the job. Completion comes from native code through notifyCompletion,
 * or directly from start when the output file already exists; either way it is posted to a Handler
 * and delivered to the listener on that handler's thread. Query methods pass timestamps through to
 * the native side.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.utils.Assert;

import java.io.File;

public class FaceDetectTask extends ANativeObject {
    public static final String TAG = "FaceDetectTask";

    private long _StartNano;
    public interface OnCompletionListener {
        public void OnCompletion(FaceDetectTask task);
    }
    public void setCompletionListener(OnCompletionListener listener) {
        _CompletionListener = listener;
    }
    private OnCompletionListener _CompletionListener;

    public FaceDetectTask()
    {
        _initialize();
        // Handler(Callback) binds to the constructing thread's Looper, so completion runs on that
        // thread; constructing without a Looper throws. CALLBACK is a field initializer, so it is
        // already set when this line runs.
        _Handler = new Handler(CALLBACK);
    }

    private String _VideoFile;
    /**
     * Start and finish offsets on the session timeline, set from the summed clip durations; the
     * manager routes queries with start ≤ t < finish.
     */
    private long _VideoStartTime; //nanoTime
    private long _VideoFinishTime; //nanoTime

    public void setVideoStartTime(long _VideoStartTime) {
        this._VideoStartTime = _VideoStartTime;
    }

    public long getVideoStartTime() {
        return _VideoStartTime;
    }

    public void setVideoFinishTime(long _VideoFinishTime) {
        this._VideoFinishTime = _VideoFinishTime;
    }

    public long getVideoFinishTime() {
        return _VideoFinishTime;
    }

    public void setVideoFile(String videofile) {
        _VideoFile = videofile;
        _setInput(_VideoFile);
        // Output is always the video path plus ".facePP"; clearFaceFile, faceFileExits and the
        // manager depend on this same suffix.
        _setOutput(_VideoFile + ".facePP");
    }

    public String getVideoFile() {
        return _VideoFile;
    }


    public int realize() {
           return _realize();
    }

    public void configure(int rotationDeg, boolean isMirrored) {
        _configure(rotationDeg,isMirrored);
    }

    public FaceSet getFaceSet(long timestamp) {
        return _getFaceSet(timestamp);
    }

    public Face getFace(long timestamp, int faceIndex) {
        return _getFace(timestamp, faceIndex);
    }

    public Face getBigFace(long timenano) {
        return _getBigFace(timenano);
    }

    public void clearFaceFile() {
        File file = new File(_VideoFile + ".facePP");
        if (file.exists()) {
            boolean res = file.delete();
            // A file that exists but cannot be deleted fails the assertion.
            Assert.assertTrue(res);
        }
    }

    private boolean faceFileExits() {
        File file = new File(_VideoFile + ".facePP");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

	public void start() {
        // An existing output file means detection already ran, so the native task is never started
        // and completion is posted directly.
        if (faceFileExits() == true) {
            _Handler.obtainMessage(WHAT_TASK_COMPLETION, this).sendToTarget();
            return;
        }
        // Recorded only when native detection actually starts; getDuration measures from it.
        _StartNano = System.nanoTime();
		_start();
	}
    public void stop() {
        _stop();
    }
    public void abort() {
        _abort();
    }
    public void dispose() {
        _dispose();
    }

    /**
     * Elapsed seconds, for example 2,500,000,000 ns gives 2.5.
     */
    public float getDuration() {
        return (System.nanoTime() - _StartNano) / 1e9f;
    }
    @CalledByNative
    private void notifyCompletion() {
        Log.d(TAG, "Face Detect Task Completion");
        // Posting instead of calling the listener directly moves delivery onto the handler's
        // thread.
        _Handler.obtainMessage(WHAT_TASK_COMPLETION, this).sendToTarget();
    }

    private static final int WHAT_TASK_COMPLETION = 1;

    private native void _initialize();
    private native void _setInput(String file);
    private native void _setOutput(String file);
    private native void _configure(int rotationDeg, boolean isMirror);
    private native int _realize();
    private native FaceSet _getFaceSet(long timestamp);
    private native Face _getFace(long timestamp, int index);
    private native Face _getBigFace(long timenano);
    private native void _start();
    private native void _stop();
    private native void _abort();
    private native void _dispose();


    private final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {


            switch(msg.what) {
                case WHAT_TASK_COMPLETION: {
                    // A listener must be set before completion; the manager sets one when it
                    // creates the task.
                    _CompletionListener.OnCompletion((FaceDetectTask)msg.obj);
                    break;
                }
            }

            // Returning false lets the Handler also call its own handleMessage, which does nothing
            // by default.
            return false;
        }
    };

    private Handler _Handler;



}

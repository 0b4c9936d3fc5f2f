/*
 * Drives a native face detection job over a video file and turns its native callbacks into
 * listener calls. A caller sets the input and output files, configures and realizes the task, then
 * starts it. Later calls can stop, abort or dispose it. Face queries take a handle and go straight
 * to native code. The native side reports completion and found faces through two callbacks. Those
 * callbacks post messages to a Handler, so the listener runs on the thread whose Looper created
 * the task.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;

public class FaceDetectTask extends ANativeObject {
    public static final String TAG = "FaceDetectTask";

    private String _VideoFile;
    private long _VideoStartTime;
    private long _VideoFinishTime;

    private long _StartNano;

    public void setCompletionListener(OnCompletionListener l) {
        _CompletionListener = l;
    }

    public void setVideoStartTime(long time) {
        _VideoStartTime = time;
    }

    public long getVideoStartTime() {
        return _VideoStartTime;
    }

    public void setVideoFinishTime(long time) {
        _VideoFinishTime = time;
    }

    public long getVideoFinishTime() {
        return _VideoFinishTime;
    }

    /**
     * The same call sends the video path to native code as input and the resource path as output.
     */
    public void setVideoFile(String videoFile, String resource) {
        _VideoFile = videoFile;
        _setInput(videoFile);
        _setOutput(resource);
    }

    public String getVideoFile() {
        return _VideoFile;
    }

    /**
     * The native object is initialized before the Handler exists. The Handler binds to the
     * constructing thread's Looper, so the constructing thread needs one.
     */
    public FaceDetectTask() {
        _initialize();
        _Handler = new Handler(CALLBACK);
    }

    public int realize() {
        return _realize();
    }

    public void configure(int display_rotation, boolean mirror_x) {
        _configure(display_rotation, mirror_x);
    }

    public Face getFrontFace(long handle, int index) {
        return _getFrontFace(handle, index);
    }

    public Face getBackFace(long handle, int index) {
        return _getBackFace(handle, index);
    }

    public Face getFrontBigFace(long handle) {
        return _getFrontBigFace(handle);
    }

    public Face getBackBigFace(long handle) {
        return _getBackBigFace(handle);
    }

    public FaceSet getFrontFaceSet(long handle) {
        return _getFrontFaceSet(handle);
    }

    public FaceSet getBackFaceSet(long handle) {
        return _getBackFaceSet(handle);
    }

    /**
     * This is true only when both the front and back largest-face lookups return a face. One side
     * alone gives false.
     */
    public boolean haveFace(long handle) {
        Face front = getFrontBigFace(handle);
        Face back = getBackBigFace(handle);
        return (front != null && back != null);
    }

    /**
     * The start time is taken just before the native start, so getDuration measures from this
     * point on.
     */
    public void start() {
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
     * Returns elapsed seconds since start. For example, 1,500,000,000 ns elapsed gives 1.5. Before
     * any start call, _StartNano is 0, so the result is not a task duration.
     */
    public float getDuration() {
        return (float) (System.nanoTime() - _StartNano) / (1000*1000*1000);
    }


    /**
     * This may run on a native thread. Posting the task as msg.obj moves the listener call onto
     * the Handler's thread.
     */
    @CalledByNative
    private void notifyCompletion() {
        Log.d(TAG, "Face Detect Task Completion");
        _Handler.obtainMessage(WHAT_TASK_COMPLETION, this).sendToTarget();
    }

    @CalledByNative
    private void notifyHaveFace() {
        Log.d(TAG, "Video have face");
        _Handler.obtainMessage(WHAT_TASK_HAVE_FACE, this).sendToTarget();
    }

    native private void _initialize();

    native private void _setInput(String file);

    native private void _setOutput(String file);

    native private void _configure(int display_rotation, boolean mirror_x);

    native private int _realize();

    native private Face _getFrontFace(long handle, int index);

    native private Face _getBackFace(long handle, int index);

    native private Face _getFrontBigFace(long handle);

    native private Face _getBackBigFace(long handle);

    native private FaceSet _getFrontFaceSet(long handle);

    native private FaceSet _getBackFaceSet(long handle);

    native private void _start();

    native private void _stop();

    native private void _abort();

    native private void _dispose();


    private static final int WHAT_TASK_COMPLETION = 1;
    private static final int WHAT_TASK_HAVE_FACE = 2;

    /**
     * Every message is dispatched to the completion listener, which has to be set before native
     * callbacks arrive. Returning false marks the message as not consumed.
     */
    private final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_TASK_COMPLETION:
                    _CompletionListener.OnCompletion((FaceDetectTask) msg.obj);
                    break;
                case WHAT_TASK_HAVE_FACE:
                    _CompletionListener.OnHaveFace((FaceDetectTask) msg.obj);
                default:
                    break;
            }
            return false;
        }
    };

    public interface OnCompletionListener {
        public void OnCompletion(FaceDetectTask job);

        public void OnHaveFace(FaceDetectTask job);
    }

    private Handler _Handler;
    private OnCompletionListener _CompletionListener;
}

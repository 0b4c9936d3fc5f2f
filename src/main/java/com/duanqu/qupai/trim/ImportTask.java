/*
 * Java front for a native import job that reads a source video and writes an output. Before the
 * job runs, it can be trimmed, cropped, transposed and scaled. start, stop, realize and cancel
 * drive the native side, and getDuration and getAngle query it. Native code reports back through
 * notifyProgress and notifyCompletion. Native initialization and disposal run on the thread of the
 * looper given to the constructor. From any other thread, the constructor and dispose post a
 * message there and block on this object's monitor until initCheck changes.
 */
package com.duanqu.qupai.trim;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.utils.ThreadUtil;

public class ImportTask extends ANativeObject {
    public static final String TAG = "ImportTask";
    private final Handler _Handler;
    private OnProgressListener _ProgressListener;
    private OnCompletionListener _CompletionListener;

    public static interface OnCompletionListener {
        public void onCompletion(ImportTask obj);
    }
    public static interface OnProgressListener {
        public void onProgress(ImportTask obj, long ms);
    }

    public ImportTask() {
        this(Looper.myLooper());
    }

    /**
     * A null looper is rejected. On the looper's own thread initialization runs inline, because
     * waiting there would block the only thread that could handle the message. Any other thread
     * posts WHAT_INITIALIZE and waits until initCheck turns true.
     */
    public ImportTask(Looper loop) {
        if(null == loop) {
            throw new NullPointerException();
        }
        _Handler = new Handler(loop, CALLBACK);

        if(loop == Looper.myLooper()) {
            _initialize();
        } else {
            _Handler.obtainMessage(WHAT_INITIALIZE, this).sendToTarget();
            synchronized(this) {
                while(!initCheck()) {
                    ThreadUtil.wait(this);
                }
            }
        }
    }

    public void setCompletionListener(OnCompletionListener listener){
        _CompletionListener = listener;
    }

    public void setProgressListener(OnProgressListener listener){

        _ProgressListener = listener;

    }

    public void setSourceURL(String url){
        _setSourceURL(url);
    }

    public void setOutputURL(String url){
        _setOutputURL(url);
    }



    public void start(){
        _start();
    }
    public void stop(){
        _stop();
    }
    public int realize(){
        return _realize();
    }
    public void cancel(){
        _cancel();
    }
    /**
     * Mirrors the constructor. From another thread it posts WHAT_DISPOSE and waits until initCheck
     * turns false, which means native disposal has happened.
     */
    public void dispose(){
        if(Looper.myLooper() == _Handler.getLooper()){
            _dispose();
        } else {
            _Handler.obtainMessage(WHAT_DISPOSE, this).sendToTarget();
            synchronized (this) {
                while (initCheck()) {
                    ThreadUtil.wait(this);
                }
            }
        }
    }

    /**
     * Both values go to native code unchanged. No range check happens on the Java side.
     */
    public void setTrim(long ts,  long duration){
        _setTrim(ts, duration);
    }

    /**
     * Forwards the crop rectangle as given, with no bounds check against the source size.
     */
    public void setCrop(int x, int y, int w, int h) {
            _setCrop(x, y, w, h);
    }

    public void setTranspose(int quarter){
        _setTranspose(quarter);
    }

    public void setScale(int w, int h){
        _setScale(w, h);
    }

    public long getDuration(){
        return _getDuration();
    }

    public int getAngle(){
        return _getAngle();
    }
    /**
     * Called from native code with a timestamp. With no progress listener set, the call is
     * ignored.
     */
    @CalledByNative
    private void notifyProgress(long ts) {
        if(null != _ProgressListener){
            _ProgressListener.onProgress(this, ts);
        }

    }
    /**
     * Calls the completion listener without a null check, so one must be set before the job can
     * finish.
     */
    @CalledByNative
    private void notifyCompletion() {
        _CompletionListener.onCompletion(this);
    }

    private native void _initialize();
    private native void _setSourceURL(String url);
    private native void _setOutputURL(String url);
    private native int _realize();
    private native void _start();
    private native void _stop();
    private native void _cancel();
    private native void _dispose();
    private native void _setTrim(long ts, long duration);
    private native void _setCrop(int x, int y, int w, int h);
    private native void _setTranspose(int quarter);
    private native void _setScale(int w, int h);
    private native long _getDuration();
    private native int _getAngle();

    private static final int WHAT_INITIALIZE = 1;
    private static final int WHAT_DISPOSE = 2;

    /**
     * One static callback serves every task, and msg.obj names the instance. The native call and
     * notifyAll run under that instance's lock, which wakes the thread waiting in the constructor
     * or in dispose. Unknown codes return false so the Handler treats them as unhandled.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final ImportTask self = (ImportTask)msg.obj;
            switch(msg.what){
                case WHAT_INITIALIZE:
                    synchronized(self) {
                        self._initialize();
                        self.notifyAll();
                    }
                    return true;
                case WHAT_DISPOSE:
                    synchronized(self) {
                        self._dispose();
                        self.notifyAll();
                    }
                    return true;
            }
            return false;
        }
    };
}

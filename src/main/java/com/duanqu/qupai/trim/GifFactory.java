/*
 * Java front for a native GIF encoder. Setters pass the source, output and filter description to
 * native code, start, stop, realize and cancel drive it, and native code reports back through
 * notifyProgress and notifyCompletion. Native initialization and disposal run on the thread of the
 * looper given to the constructor. When called from another thread, the constructor and dispose
 * post a message to that looper and block on this object's monitor until initCheck changes.
 * outputPath keeps the last output URL so callers can read it back.
 */
package com.duanqu.qupai.trim;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.utils.ThreadUtil;

public class GifFactory extends ANativeObject {
    private static final String TAG = "GifFactory";
    private final Handler _Handler;
    private OnProgressListener _ProgressListener;
    private OnCompletionListener _CompletionListener;
    /**
     * Filter graph text: lower the rate to 6 fps and scale to 320 pixels wide, where -1 keeps the
     * aspect ratio. The stream is then split so one copy generates a palette and the other applies
     * it.
     */
    public static final String FILTER_DESC = "fps=6,scale=320:-1:flags=lanczos,split [gen] [use]; [gen] palettegen [palette]; [use][palette] paletteuse";

    private String outputPath;

    public static interface OnCompletionListener {
        public void onCompletion(GifFactory obj);
    }
    public static interface OnProgressListener {
        public void onProgress(GifFactory obj, long ts);
    }

    public GifFactory() {
        this(Looper.myLooper());
    }


    /**
     * A null looper is rejected. Initialization runs inline on the looper's own thread; any other
     * thread posts WHAT_INITIALIZE and waits until initCheck turns true.
     */
    public GifFactory(Looper loop) {
        if(null == loop) {
            throw new NullPointerException();
        }
        _Handler = new Handler(loop, _Callback);

        // Waiting on the looper's own thread would block the only thread able to handle the posted
        // message, so that case calls native code directly.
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

    /**
     * The path is kept only after the native call returns, so getOutputPath reports the last URL
     * passed here.
     */
    public void setOutputURL(String url){
        _setOutputURL(url);
        outputPath = url;
    }

    public String getOutputPath(){
        return outputPath;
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
     * turns false.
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

    public void setFilterDesc(String desc){
        _setFilterDesc(desc);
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
     * Calls the completion listener without a null check, so one must be set before the encoder
     * can finish.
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
    private native void _setFilterDesc(String desc);


    private static final int WHAT_INITIALIZE = 1;
    private static final int WHAT_DISPOSE = 2;

    /**
     * Shared by every instance, which msg.obj identifies. The native call and notifyAll run under
     * the instance's lock, which wakes the thread waiting in the constructor or in dispose. Other
     * message codes return false so the Handler treats them as unhandled.
     */
    private static final Handler.Callback _Callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final GifFactory self = (GifFactory)msg.obj;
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

/*
 * Relays transcoder events, reported through the notify methods called from native code, to the
 * registered listeners. Each notify method posts a message carrying this instance to a handler,
 * and the callback delivers it on that handler's looper thread. Start and completion go to the
 * info listener, and errors go to the error listener with the code in arg1. A listener that is set
 * or cleared before delivery is the one used.
 */
package com.duanqu.qupai.mediaplayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.jni.CalledByNative;

public class TranscoderImpl implements Transcoder {

    private static final String TAG = "TranscoderImpl";

    private static final int WHAT_TRANSCODER_START = 1;
    private static final int WHAT_TRANSCODER_STOP = 2;
    private static final int WHAT_TRANSCODER_ERROR = 3;

    private OnInfoListener _InfoListener;
    private OnErrorListener _ErrorListener;

    @Override
    public void setDataSource(DataSpec argDataSource) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    public void dispose() {

    }

    @Override
    public long getFlowSize() {
        return 0;
    }

    @Override
    public long getPacketCount() {
        return 0;
    }

    @Override
    public void setInfoListener(OnInfoListener listener) {
        _InfoListener = listener;
    }

    @Override
    public void setErrorListener(OnErrorListener listener) {
        _ErrorListener = listener;
    }

    /**
     * Casts obj to Transcoder; the notify methods set obj to this transcoder.
     */
    private final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages of any other type are ignored. Returning false also lets the Handler's own
            // handleMessage run, which does nothing for a plain Handler.
            switch (msg.what) {
                case WHAT_TRANSCODER_START: {
                    if (_InfoListener != null) {
                        _InfoListener.onStart((Transcoder) msg.obj);
                    }
                }
                break;
                case WHAT_TRANSCODER_STOP: {
                    Log.i(TAG,"CopyStream complete");
                    if (_InfoListener != null) {
                        _InfoListener.onStop((Transcoder) msg.obj);
                    }
                }
                break;
                case WHAT_TRANSCODER_ERROR: {
                    if (_ErrorListener != null) {
                        _ErrorListener.onError((Transcoder) msg.obj, msg.arg1);
                    }
                }
                break;

            }
            return false;
        }
    };

    /**
     * Declared after CALLBACK, so that field is already initialized here. With no looper given,
     * the handler binds to the looper of the thread constructing this object, and that thread must
     * have one.
     */
    private Handler _Handler = new Handler(CALLBACK);

    @CalledByNative
    private void notifyStart(){
        _Handler.obtainMessage(WHAT_TRANSCODER_START, this).sendToTarget();
    }

    @CalledByNative
    private void notifyCompletion(){
        // Completion is reported to listeners as onStop.
        _Handler.obtainMessage(WHAT_TRANSCODER_STOP, this).sendToTarget();
    }

    @CalledByNative
    private void notifyError(int errorCode){
        _Handler.obtainMessage(WHAT_TRANSCODER_ERROR, errorCode, 0, this).sendToTarget();
    }

}

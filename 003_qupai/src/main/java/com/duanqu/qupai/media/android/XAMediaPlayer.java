/*
 * Wraps a native media player and ties its creation and all its callbacks to one Looper thread.
 * Construction runs the native initialize on that thread, either directly or by posting a message
 * and blocking the caller until initialization is reported. The public methods call straight into
 * native code on the caller's thread. Native stream-info, state and error events become Handler
 * messages, and one shared static callback delivers them to the Client on the Looper thread.
 */
package com.duanqu.qupai.media.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.media.CopyStream;
import com.duanqu.qupai.utils.ThreadUtil;

/**
 * The Class XAMediaPlayer  .
 * 延迟到Looper里面执行.
 */
public final class XAMediaPlayer extends ANativeObject {

    private static final String TAG = "XAMediaPlayer";

    private final Handler _Handler;

    private final Client _Client;
    
    public XAMediaPlayer(Client client, Looper looper) {
        _Client = client;
        _Handler = new Handler(looper, CALLBACK);

        // On the target thread already, initialization runs synchronously; posting and waiting
        // instead would block the very thread that must handle the message.
        if (Looper.myLooper() == looper) {
            _initialize();
        } else {
            _Handler.obtainMessage(WHAT_INITIALIZE, this).sendToTarget();

            // Loops on initCheck, so a wake-up before initialization finishes sends the caller
            // back to waiting; the handler calls notifyAll on this object after _initialize
            // returns.
            synchronized (this) {
                while (! initCheck()) {
                    ThreadUtil.wait(this);
                }
            }
        }
    }
    
    public XAMediaPlayer(Client client) {
        // Defaults to the main Looper, so callbacks land on the UI thread, and constructing from a
        // background thread blocks until the main thread handles the init message.
        this(client, Looper.getMainLooper());
    }
    
    public void setSurface(final Surface surface) {
        _setSurface(surface);
    }

    public void setStream(CopyStream stream){
        _setStream(stream);
    }

    public int prepare() {
        return _prepare();
    }
    
    public void start() {
        _start();
    }
    
    public void pause() {
        _pause();
    }

    public void stop() {
        _stop();
    }

    public void release() {
        _release();
    }

    public void dispose() {
        _dispose();
    }
    
    public boolean isPlaying() {
        return _playing();
    }

    public void setMute(boolean mute) {
        _setMute(mute);
    }

    /**
     * 设置音量 .
     *
     * @param level the new volume level
     */
    public void setVolumeLevel(final int level) {
        _setVolumeLevel(level);
    }

    public Client getClient() {
        return _Client;
    }
    
    private static final int WHAT_INITIALIZE = 1;
    
    private static final int WHAT_ERROR = 2;
    
    private static final int WHAT_INFO = 3;
    
    private static final int WHAT_STATE = 4;
    
    /**
     * Native code may call these from any thread; they only post, so the Client runs on the Looper
     * thread, with width and height carried in arg1 and arg2.
     */
    @CalledByNative
    private void notifyVideoStreamInfo(int width, int height) {
        _Handler.obtainMessage(WHAT_INFO, width, height, this).sendToTarget();
    }

    @CalledByNative
    private void notifyState(int state) {
        _Handler.obtainMessage(WHAT_STATE, state, 0, this).sendToTarget();
    }

    @CalledByNative
    private void notifyError(int error) {
        _Handler.obtainMessage(WHAT_ERROR, error, 0, this).sendToTarget();
    }

    private native void _initialize();

    private native void _setSurface(Surface surface);

    private native void _setStream(CopyStream stream);

    private native int _prepare();

    private native void _start();
    
    private native void _pause();

    private native void _stop();

    private native void _release();

    private native boolean _playing();

    private native void _setMute(boolean mute);

    private native void _setVolumeLevel(int level);

    private native void _dispose();

    /**
     * Static and shared by all players, so each message carries its player in obj.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            XAMediaPlayer self = (XAMediaPlayer) msg.obj;
            
            switch (msg.what) {
                case WHAT_INITIALIZE:
                    self._initialize();
                    synchronized (self) {
                        self.notifyAll();
                    }
                    break;
                case WHAT_STATE:
                    // A null Client makes state, info and error events drop silently.
                    if (self.getClient() != null) {
                        self.getClient().onState(msg.arg1);
                    }
                    break;
                case WHAT_INFO:
                    if (self.getClient() != null) {
                        self.getClient().onVideoStreamInfo(self, msg.arg1, msg.arg2);
                    }
                    break;
                case WHAT_ERROR:
                    if (self.getClient() != null) {
                        self.getClient().onError(self, msg.arg1);
                    }
                    break;
            }
            return false;
        }
    };
    
    public static interface Client {
        
        void onVideoStreamInfo(XAMediaPlayer self, int width, int height);

        void onState(int state);

        void onError(XAMediaPlayer self, int error);
    }
}

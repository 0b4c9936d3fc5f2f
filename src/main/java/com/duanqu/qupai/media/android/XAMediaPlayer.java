/*
 * Wraps a native media player: each public method calls a matching native method, and the native
 * side reports back through the @CalledByNative notify methods. These post messages to a Handler
 * on the given Looper, the main Looper by default. The shared static CALLBACK recovers the player
 * from msg.obj and forwards each event to its Client. Native initialisation always runs on the
 * Looper's thread; a constructor called from another thread posts the work there and blocks until
 * initCheck reports success.
 */
package com.duanqu.qupai.media.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.media.CopyStream;
import com.duanqu.qupai.utils.ThreadUtil;

public final class XAMediaPlayer extends ANativeObject {

    private static final String TAG = "XAMediaPlayer";

    public interface Client {

        public void onProgress(long position);

        public void onVideoStreamInfo(XAMediaPlayer player, int width, int height,int frameRate,int bitRate);

        public void onState(int state);

        public void onError(XAMediaPlayer player, int error);
    }
    /**
     * Bundle keys used to carry stream info and progress, which do not fit in the int fields arg1
     * and arg2.
     */
    private static final String STREAMINFO_KEY = "STREAMINFO_KEY";
    private static final String STREAMINFO_PROGRESS = "STREAMINFO_PROGRESS_KEY";

    private final Client _Client;

    private final Handler _Handler;

    public XAMediaPlayer(Client client) {
        this(client, Looper.getMainLooper());
    }

    public XAMediaPlayer(Client client, Looper looper) {
        this._Client = client;

        // The Handler must exist before initialisation, since another thread needs it to post
        // WHAT_INITIALIZE.
        this._Handler = new Handler(looper, CALLBACK);

        // Running directly on the Looper thread avoids deadlock: posting and then waiting there
        // would block the very thread that must handle the message.
        if(Looper.myLooper()==looper){
            this._initialize();
        }else{
            _Handler.obtainMessage(WHAT_INITIALIZE, this).sendToTarget();

            // The loop rechecks initCheck under the monitor CALLBACK notifies on. A notify that
            // comes before wait is not lost, and spurious wakeups wait again.
            synchronized (this) {
                while (true) {
                    if (this.initCheck()) break;
                    ThreadUtil.wait(this);
                }
            }
        }
    }

    public void setSurface(Surface surface) {
        this._setSurface(surface);
    }

    public void setStream(CopyStream stream) {
        this._setStream(stream);
    }

    public int prepare() {
        return this._prepare();
    }

    public void start() {
        this._start();
    }

    public void pause() {
        this._pause();
    }

    public void stop() {
        this._stop();
    }

    public void release() {
        this._release();
    }

    public void dispose() {

        this._dispose();
    }

    public boolean isPlaying() {
        return this._playing();
    }

    public void setMute(boolean is_mute) {
        this._setMute(is_mute);
    }

    public void setVolumeLevel(int level) {
        this._setVolumeLevel(level);
    }

    public Client getClient() {
        return this._Client;
    }

    @CalledByNative
    private void notifyVideoStreamInfo(int width, int height,int frameRate,int bitRate) {
        // CALLBACK reads these back by index in this order: width, height, frameRate, bitRate.
        int[] datas = {width,height,frameRate,bitRate};
        Message msg = Message.obtain();
        msg.what = WHAT_INFO;
        msg.obj = this;
        Bundle b = new Bundle();
        b.putIntArray(STREAMINFO_KEY,datas);
        msg.setData(b);
        this._Handler.sendMessage(msg);
    }

    @CalledByNative
    private void notifyState(int state) {
        // State and error are ints and fit in arg1; progress is a long, so notifyProgress sends it
        // in a Bundle instead.
        this._Handler.obtainMessage(WHAT_STATE, state, 0, this).sendToTarget();
    }

    @CalledByNative
    private void notifyProgress(long progress){
        Message msg = Message.obtain();
        msg.what = WHAT_PROGRESS;
        msg.obj = this;
        Bundle b = new Bundle();
        b.putLong(STREAMINFO_PROGRESS,progress);
        msg.setData(b);
        this._Handler.sendMessage(msg);
    }

    @CalledByNative
    private void notifyError(int err) {
        this._Handler.obtainMessage(WHAT_ERROR, err, 0, this).sendToTarget();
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
    private native void _setMute(boolean is_mute);
    private native void _setVolumeLevel(int level);
    private native void _dispose();

    private static final int WHAT_INITIALIZE = 1;
    private static final int WHAT_ERROR = 2;
    private static final int WHAT_INFO = 3;
    private static final int WHAT_STATE = 4;
    private static final int WHAT_PROGRESS = 5;

    /**
     * Static and shared by all players; every sender sets msg.obj to the player, which this casts
     * back. Client calls are skipped when getClient returns null.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            XAMediaPlayer self = (XAMediaPlayer)msg.obj;
            switch (msg.what) {
                case WHAT_INITIALIZE:
                    self._initialize();
                    synchronized (self) {
                        self.notifyAll();
                    }
                    break;
                case WHAT_ERROR:
                    if(null != self.getClient())
                        self.getClient().onError(self, msg.arg1);
                    break;
                case WHAT_INFO:
                    if(null != self.getClient()){
                        int[] datas = msg.getData().getIntArray(STREAMINFO_KEY);
                        self.getClient().onVideoStreamInfo(self,datas[0],datas[1],datas[2],datas[3]);
                    }
                    break;
                case WHAT_STATE:
                    if(null != self.getClient())
                        self.getClient().onState(msg.arg1);
                    break;
                case WHAT_PROGRESS:
                    if(null != self.getClient())
                        self.getClient().onProgress(msg.getData().getLong(STREAMINFO_PROGRESS));
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    };


}

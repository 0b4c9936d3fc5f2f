/*
 * Plays a stream by pairing an XAMediaPlayer with a CopyStream: the player is given the stream,
 * and setDataSource hands the path to the stream. A status field gates the lifecycle so each call
 * acts only from allowed states: prepare from stopped, start from prepared or paused, pause from
 * playing, resume from paused, stop from anything but stopped or released, then release and
 * dispose. Events reach the registered listeners in two ways. The player and stream clients call
 * them directly, while the methods marked as called from native code post messages that the
 * handler delivers on its looper thread.
 */
package com.duanqu.qupai.mediaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.media.CopyStream;
import com.duanqu.qupai.media.android.XAMediaPlayer;

import java.io.File;

class QuPlayerImpl extends ANativeObject implements QuPlayer{

    private static final String TAG = "QuPlayerImpl";

    private static final String STREAMINFO_KEY = "STREAMINFO_KEY";
    private static final String STREAMINFO_PROGRESS = "STREAMINFO_PROGRESS_KEY";

    private static final int WHAT_PLAYER_INITIALIZE = 1;
    private static final int WHAT_PLAYER_ERROR = 2;
    private static final int WHAT_PLAYER_VIDEO_INFO = 3;
    private static final int WHAT_PLAYER_BUFFER_QUEUE_COUNT = 4;
    private static final int WHAT_PLAYER_PROGRESS = 5;
    private static final int WHAT_PLAYER_START = 6;
    private static final int WHAT_PLAYER_STOP = 7;

    /**
     * setVolume maps volumes onto levels from this value up to 0, with full volume at 0.
     */
    private static final int MIN_VOLUME_LEVEL = -5000;

    /**
     * These are the values of mCurrStatus. Because prepare acts only from STOP, a released
     * instance cannot be prepared again.
     */
    private static final int STATUS_STOP = 0;
    private static final int STATUS_PLAYING = 1;
    private static final int STATUS_PAUSE = 2;
    private static final int STATUS_PREPARED = 3;
    private static final int STATUS_RELEASE = 4;

    private String _CachePath;
    private OnInfoListener _InfoListener;
    private OnErrorListener _ErrorListener;

    private Handler _Handler;
    /**
     * Only this object's lifecycle methods change this field; event callbacks never update it.
     */
    private int mCurrStatus = STATUS_STOP;

    private XAMediaPlayer mLivePlayer;
    private CopyStream mLiveStream;

    /**
     * Field initializers run before this body, so CALLBACK and both client fields are already set
     * when the handler, player and stream receive them. The handler is given no looper, so it
     * binds to the constructing thread's looper, which must exist.
     */
    public QuPlayerImpl() {
        _Handler = new Handler(CALLBACK);

        mLivePlayer = new XAMediaPlayer(mPlayerClient, Looper.getMainLooper());
        mLiveStream = new CopyStream();
        mLivePlayer.setStream(mLiveStream);

        // Stream start, completion and error events reach the listeners through mStreamClient.
        mLiveStream.setClient(mStreamClient);

    }

    @Override
    public void setInfoListener(OnInfoListener onInfoListener) {
        _InfoListener = onInfoListener;
    }

    @Override
    public void setErrorListener(OnErrorListener onErrorListener) {
        _ErrorListener = onErrorListener;
    }

    @Override
    public void setDataSource(DataSpec dataSpec) {
        // Only the path is used here; the DataSpec's position, length and flags are not passed on.
        mLiveStream.setDataURL(dataSpec.path);
    }

    @Override
    public void setSurface(Surface surface) {
        mLivePlayer.setSurface(surface);
    }

    @Override
    public void setLooping(boolean looping) {
        //not implement now
    }

    @Override
    public void setMute(boolean isMute) {
        mLivePlayer.setMute(isMute);
    }

    @Override
    public void setVolume(float volume) {
        // Volume is clamped to 0..1. Zero mutes, and anything else unmutes and sets level = -5000
        // * (1 - volume), truncated to an int: 0.5 gives -2500, 0.25 gives -3750, and 1 gives 0.
        if (volume < 0) {
            volume = 0;
        } else if (volume > 1) {
            volume = 1;
        }

        if (volume == 0) {
            mLivePlayer.setMute(true);
        } else {
            mLivePlayer.setMute(false);
            mLivePlayer.setVolumeLevel((int) (MIN_VOLUME_LEVEL * (1 - volume)));
        }
    }

    @Override
    public void setCachePath(String cachePath) {
        // The path is stored even if the directory cannot be created, and mkdirs also creates any
        // missing parent directories.
        _CachePath = cachePath;
        File cacheDir = new File(_CachePath);
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }
    }

    @Override
    public String getCachePath(){
        return _CachePath;
    }

    @Override
    public void prepare() {
        // Repeated calls, or a call after release, leave the player untouched.
        if (mCurrStatus == STATUS_STOP) {
            Log.d(TAG, "====== live play prepare ======");
            mLivePlayer.prepare();
            mCurrStatus = STATUS_PREPARED;
        }
    }

    @Override
    public void start() {
        // A paused player can be restarted here as well as by resume, but this path starts both
        // the player and the stream, whereas resume restarts only the player.
        if (mCurrStatus == STATUS_PREPARED || mCurrStatus == STATUS_PAUSE) {
            Log.d(TAG, "====== live play start ======");
            mCurrStatus = STATUS_PLAYING;

            mLivePlayer.start();
            mLiveStream.start();
        }
    }

    @Override
    public void pause() {
        if (mCurrStatus == STATUS_PLAYING) {
            mLivePlayer.pause();
            mCurrStatus = STATUS_PAUSE;
            Log.d(TAG, "====== live play pause ======");
        }
    }

    @Override
    public void resume() {
        if (mCurrStatus == STATUS_PAUSE) {
            mLivePlayer.start();
            mCurrStatus = STATUS_PLAYING;
            Log.d(TAG, "====== live play start ======");
        }
    }

    @Override
    public void stop() {
        // Status is set to STOP before the player and stream are stopped, so a nested stop() made
        // while they stop returns at this guard.
        if (mCurrStatus != STATUS_STOP && mCurrStatus != STATUS_RELEASE) {
            mCurrStatus = STATUS_STOP;

            mLivePlayer.stop();
            mLiveStream.stop();
            Log.d(TAG, "====== live play stop ======");
        }
    }

    @Override
    public void release() {
        // Playback is stopped first unless already stopped. The player is then released, while the
        // stream stays alive until dispose.
        if (mCurrStatus != STATUS_STOP) {
            stop();
        }
        mLivePlayer.release();

        mCurrStatus = STATUS_RELEASE;

        Log.d(TAG, "====== live play release ======");
    }

    @Override
    public void dispose() {
        // The instance is released first unless that has already happened; after that, both the
        // player and the stream are disposed.
        if (mCurrStatus != STATUS_RELEASE) {
            release();
        }
        mLivePlayer.dispose();
        mLiveStream.dispose();
        Log.d(TAG, "====== live play dispose ======");
    }

    @Override
    public void seekTo(long msec) {

    }

    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // True only in PLAYING; PAUSE and PREPARED both report false.
        return mCurrStatus == STATUS_PLAYING ? true : false;
    }

    @CalledByNative
    private void notifyStart(){
        // Posting to the handler delivers onStart on the handler's looper thread instead of the
        // calling thread.
        _Handler.obtainMessage(WHAT_PLAYER_START).sendToTarget();
    }

    @CalledByNative
    private void notifyStop(){
        _Handler.obtainMessage(WHAT_PLAYER_STOP).sendToTarget();
    }

    @CalledByNative
    private void notifyVideoStreamInfo(int width, int height){
        // Width and height travel in arg1 and arg2, and no obj is attached.
        _Handler.obtainMessage(WHAT_PLAYER_VIDEO_INFO, width, height).
                sendToTarget();
    }

    @CalledByNative
    private void notifyBufferQueueCount(int count){
        // The count travels in arg1, and obj carries this instance.
        _Handler.obtainMessage(WHAT_PLAYER_BUFFER_QUEUE_COUNT, count, 0, this).
                sendToTarget();
    }

    @CalledByNative
    private void notifyProgress(long time){
        // A long does not fit in the int arg fields, so the time travels in a Bundle under
        // STREAMINFO_PROGRESS.
        Message message = Message.obtain();
        message.what = WHAT_PLAYER_PROGRESS;
        message.obj = this;
        Bundle bundle = new Bundle();
        bundle.putLong(STREAMINFO_PROGRESS, time);
        message.setData(bundle);
        _Handler.sendMessage(message);
    }

    @CalledByNative
    private void notifyError(int errcode){
        _Handler.obtainMessage(WHAT_PLAYER_ERROR, errcode, 0, this).
                sendToTarget();
    }

    /**
     * Runs on the handler's looper thread and forwards each message to whichever listener is set
     * at delivery time, dropping it if none is set. Returning false also lets the Handler's own
     * handleMessage run, which does nothing for a plain Handler.
     */
    private final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only the INITIALIZE case reads thiz, using it to wake every thread waiting on this
            // instance's monitor.
            final QuPlayerImpl thiz = (QuPlayerImpl)msg.obj;
            switch ( msg.what ) {
                case WHAT_PLAYER_INITIALIZE: {
                    synchronized(thiz) {
                        thiz.notifyAll();
                    }
                }
                break;
                case WHAT_PLAYER_ERROR: {
                    if (_ErrorListener != null){
                        _ErrorListener.onError(msg.arg1);
                    }
                }
                break;
                case WHAT_PLAYER_VIDEO_INFO: {
                    if (_InfoListener != null) {
                        _InfoListener.onVideoStreamInfo(msg.arg1, msg.arg2);
                    }
                }
                 break;
                case WHAT_PLAYER_BUFFER_QUEUE_COUNT: {
                    if (_InfoListener != null) {
                        _InfoListener.onAndroidBufferQueueCount(msg.arg1);
                    }
                }
                    break;
                case WHAT_PLAYER_PROGRESS: {
                    if (_InfoListener != null) {
                        _InfoListener.onProgress(msg.getData().getLong(STREAMINFO_PROGRESS));
                    }
                }
                 break;
                case WHAT_PLAYER_START:{
                    if(_InfoListener!=null){
                        _InfoListener.onStart();
                    }
                }
                break;
                case WHAT_PLAYER_STOP:{
                    if(_InfoListener!=null){
                        _InfoListener.onStop();
                    }
                }
                break;
            }
            return false;
        }
    };

    /**
     * Calls the listeners directly on whatever thread the player uses, without going through the
     * handler. frameRate and bitRate are dropped, and onState counts are reported as buffer queue
     * counts.
     */
    private XAMediaPlayer.Client mPlayerClient = new XAMediaPlayer.Client() {
        @Override
        public void onVideoStreamInfo(XAMediaPlayer player, int width, int height, int frameRate, int bitRate) {
            if (_InfoListener != null) {
                _InfoListener.onVideoStreamInfo(width, height);
            }
        }

        @Override
        public void onState(int count) {
            if (_InfoListener != null) {
                _InfoListener.onAndroidBufferQueueCount(count);
            }
        }

        @Override
        public void onProgress(long time) {
            if (_InfoListener != null) {
                _InfoListener.onProgress(time);
            }
        }

        @Override
        public void onError(XAMediaPlayer player, int ret) {
            if (_ErrorListener != null) {
                _ErrorListener.onError(ret);
            }
        }
    };

    /**
     * Also bypasses the handler: stream completion is reported as onStop, and start and error
     * events are forwarded unchanged.
     */
    private CopyStream.Client mStreamClient = new CopyStream.Client() {
        @Override
        public void onStart() {
            if(_InfoListener!=null){
                _InfoListener.onStart();
            }
        }

        @Override
        public void onCompletion() {
            if(_InfoListener!=null){
                _InfoListener.onStop();
            }
        }

        @Override
        public void onError(int errorCode) {
            if (_ErrorListener != null) {
                _ErrorListener.onError(errorCode);
            }
        }
    };


}

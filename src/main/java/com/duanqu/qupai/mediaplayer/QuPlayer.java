/*
 * Defines the playback contract. Callers set listeners, a DataSpec source, a surface and audio
 * options, then drive prepare, start, pause, resume and stop, and finally release and dispose.
 * Info listeners receive start, stop, video size, buffer queue count and progress events, while
 * error listeners receive an integer code.
 */
package com.duanqu.qupai.mediaplayer;

import android.view.Surface;

public interface QuPlayer {

    public interface OnInfoListener{
        void onStart();
        void onStop();
        void onVideoStreamInfo(int width, int height);
        void onAndroidBufferQueueCount(int count);
        void onProgress(long time);
    }

    interface OnErrorListener{
        void onError(int ret_code);
    }

    void setInfoListener(OnInfoListener onInfoListener);
    void setErrorListener(OnErrorListener onErrorListener);

    void setDataSource(final DataSpec streamURLStr);
    void setSurface(Surface surface);
    void setLooping(boolean looping);
    void setMute(boolean isMute);
    void setCachePath(String cachePath);
    String getCachePath();
    void setVolume(float volume);

    void prepare();
    void seekTo(long msec);

    void start();
    void pause();
    void resume();
    void stop();

    void release();

    void dispose();

    boolean isPlaying();

    /**
     * The private constructor blocks instantiation, and newInstance returns a new QuPlayerImpl on
     * each call.
     */
    final class Factory{
        private Factory(){}

        public static QuPlayer newInstance(){
            return new QuPlayerImpl();
        }
    }
}

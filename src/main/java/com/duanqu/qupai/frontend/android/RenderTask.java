/*
 * Wraps a native render job that renders a stage to an output file. A caller sets the output URL,
 * file format and video and muxer options. It then supplies the source, either as URLs or as
 * inline content, and starts the job. Each source setter caches the duration reported by native
 * code. Native progress and completion callbacks call the listener directly, on whatever thread
 * native code uses.
 */
package com.duanqu.qupai.frontend.android;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.stage.android.StageHost;

import java.util.Map;

public class RenderTask extends ANativeObject {

    /**
     * The stage is handed to native code first. The Handler then binds to the constructing
     * thread's Looper.
     */
    public RenderTask(StageHost stage) {
        _initialize(stage);
        _Handler = new Handler(CALLBACK);
    }

    public void setOnRenderTaskListener(OnRenderTaskListener l) {
        _OnRenderTaskListener = l;
    }

    public void setOutputURL(String url) {
        _setOutputURL(url);
    }

    /**
     * Each map entry becomes its own native call, in the map's iteration order. An empty map sends
     * nothing.
     */
    public void configureVideo(Map<String, String> options) {
        for (Map.Entry<String, String> item : options.entrySet()) {
            _configureVideo(item.getKey(), item.getValue());
        }
    }

    public void setFileFormat(String name) {
        _setFileFormat(name);
    }

    public void configureMuxer(Map<String, String> options) {
        for (Map.Entry<String, String> item : options.entrySet()) {
            _configureMuxer(item.getKey(), item.getValue());
        }
    }

    /**
     * The duration is read back right after the source is set, so getDuration is only meaningful
     * after this call or setContent.
     */
    public void setSource(String video_url, String audio_url) {
        _setSource(video_url, audio_url);

        _Duration = _getDuration();
    }

    public void setContent(String video_content, String audio_content, String base_url) {
        _setContent(video_content, audio_content, base_url);

        _Duration = _getDuration();
    }

    public float getDuration() {
        return _Duration;
    }

    public void start() {
        _start();
    }

    public void stop() {
        _stop();
    }

    public void dispose() {
        _dispose();
    }

    /**
     * The listener runs directly on the native calling thread, not through the Handler.
     */
    @CalledByNative
    private void notifyProgress(float time) {
        if (_OnRenderTaskListener != null) {
            _OnRenderTaskListener.onProgress(this, time);
        }
    }

    @CalledByNative
    private void notifyCompletion() {
        if (_OnRenderTaskListener != null) {
            _OnRenderTaskListener.onCompletion(this);
        }
    }

    private native void _initialize(StageHost host);
    private native void _setOutputURL(String url);
    private native void _setContent(String video_content, String audio_content, String base_url);
    private native void _setSource(String video_url, String audio_url);
    private native void _configureVideo(String name, String value);
    private native void _configureMuxer(String name, String value);
    private native void _setFileFormat(String name);
    private native float _getDuration();
    private native void _start();
    private native void _stop();
    private native void _dispose();

    private static final int WHAT_RENDER_TASK_PROGRESS = 1;
    private static final int WHAT_RENDER_TASK_COMPLETON = 2;

    private float _Duration;

    /**
     * For progress messages, the value comes from the int arg1, which is widened to float.
     * Completion messages dereference the listener with no null check.
     */
    private Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RENDER_TASK_PROGRESS:
                    if (_OnRenderTaskListener != null) {
                        _OnRenderTaskListener.onProgress(RenderTask.this, msg.arg1);
                    }
                    break;
                case WHAT_RENDER_TASK_COMPLETON:
                    _OnRenderTaskListener.onCompletion(RenderTask.this);
                    break;
            }
            return false;
        }
    };

    private Handler _Handler;

    private OnRenderTaskListener _OnRenderTaskListener;


    public interface OnRenderTaskListener {
        public void onProgress(RenderTask job, float progress);

        public void onCompletion(RenderTask job);
    }
}

/*
 * Wraps a native encoder task that writes one video file. setOutPut keeps the path and passes it
 * down, start launches the native work, and the native side reports back through notifyCompletion
 * or notifyError. Both reports are posted to a handler on the looper of the thread that built the
 * task, so listener calls happen there. On completion the handler joins and disposes the native
 * task before telling the listener. It then drops the listener so completion reaches it once.
 */
package com.duanqu.qupai.recorder;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;
import com.duanqu.qupai.utils.WeakReferenceHandler;

public class RecorderTask extends ANativeObject {

    public static final String TAG = "RecorderTask";

    /**
     *录制完成回调类
     */
    public interface OnFeedbackListener {
        void OnCompletion(RecorderTask task);
        void OnError(RecorderTask task);
    }
    public RecorderTask() {
        _initialize();
        mCallbackHandler = new CallbackHandler(Looper.myLooper(),this);
    }

    /**
     * 设置事件监听器
     */
    public void setFeedbackListener(OnFeedbackListener listener) {
        _FeedbackListener = listener;
    }

    private OnFeedbackListener _FeedbackListener;

    private String _VideoFile ;


    /**
     * 获取本次Record生成的视频文件路径
     */
    public String getVideoFile() {
        return _VideoFile;
    }

    /**
     * The path is kept so RecorderSession can match the finished task to its clip by src.
     */
    public void setOutPut(String url, String fmt) {
        _VideoFile = url;
        _setOutPut(url, fmt);
    }

    /**
     * 开启录制视频Encoder任务线程
     */
    public void start() {
        _start();
    }

    //是否已经join过
    private boolean isJoined = false;

    private CallbackHandler mCallbackHandler ;
    //录制回调状态宏
    private static final int WHAT_RECORD_TASK_COMPLETION = 1;
    private static final int WHAT_RECORD_TASK_ERROR = 2;

    /**
     * 等待native层任务结束，只执行一次
     */
    public void stop() {
        // The guard lets the completion handler and RecorderTaskManager.join both call stop while
        // _join runs once.
        if(isJoined) {
            return;
        }
        _join();
        isJoined = true;
    }
    public void dispose() {
        _dispose();
    }

    /**
     * native录制完成时被回调
     */
    @CalledByNative
    private void notifyCompletion(){
        mCallbackHandler.obtainMessage(WHAT_RECORD_TASK_COMPLETION).sendToTarget();
    }

    /**
     * 底层遇到错误时被回调
     */
    @CalledByNative
    private void notifyError(int error_code) {
        Log.e(TAG, "Recorder task encounters an error!");
        // The native error code is dropped; the message carries an empty string, so listeners
        // learn only that an error happened.
        mCallbackHandler.obtainMessage(WHAT_RECORD_TASK_ERROR, "").sendToTarget();
    }

    private native void _initialize();
    private native void _setOutPut(String url, String fmt);
    private native void _start();
    private native void _stop();
    private native void _join();
    private native void _dispose();


    private static class CallbackHandler extends WeakReferenceHandler<RecorderTask> {

        CallbackHandler(Looper looper, RecorderTask reference) {
            super(looper, reference);
        }

        @Override
        protected void handleMessage(RecorderTask reference, Message msg) {
            switch (msg.what) {
                case WHAT_RECORD_TASK_COMPLETION:
                    // Waits for the native task, then disposes it, and only then notifies;
                    // clearing the listener afterwards means a repeated completion message reaches
                    // nobody.
                    reference.stop();
                    reference.dispose();

                    if (reference._FeedbackListener != null) {
                        reference._FeedbackListener.OnCompletion(reference);
                    }
                    reference._FeedbackListener = null;
                    break;
                case WHAT_RECORD_TASK_ERROR:
                    // Errors neither join nor dispose the task and keep the listener.
                    if (reference._FeedbackListener != null) {
                        reference._FeedbackListener.OnError(reference);
                    }
                    break;
            }
        }
    }
}

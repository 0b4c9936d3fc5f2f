/*
 * Wraps a native recording task. The caller sets the output and thresholds, then start launches
 * the native task and stop joins it. Native status and bandwidth callbacks are posted through a
 * handler to the looper of the thread that built the task, and from there reach the feedback
 * listener. Statistics are pulled through _getStatisticData into one shared RecorderStatisticData.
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

    private String _VideoFile;

    private OnFeedbackListener _FeedbackListener;

    public void setFeedbackListener(OnFeedbackListener listener){
        _FeedbackListener = listener;
    }

    public interface OnFeedbackListener {

        void OnNetworkBandwidth(RecorderTask rec, int status, int bandwidth);

        void OnStatusChange(RecorderTask rec, int status);

    }

    /**
     * The native side is initialized before the handler exists. Callbacks are delivered on the
     * looper of the constructing thread.
     */
    public RecorderTask() {
        _initialize();
        mCallbackHandler = new CallbackHandler(Looper.myLooper(), this);
    }

    public String getVideoFile(){
        return  _VideoFile;
    }

    public void setThreshhold(int durationLimit, int duration, int maxDuration) {
        _setThreshhold(durationLimit, duration, maxDuration);
    }

    /**
     * The path is stored before the native call, so getVideoFile returns it even when _setOutPut
     * returns false. RecorderSession matches clips against this path when a task completes.
     */
    public  boolean setOutPut(String file ,final String format) {
        _VideoFile=file;
        return _setOutPut(file, format);
    }

    /**
     * A repeated start throws RuntimeException. stop joins the native task at most once: it is
     * reached both from RecorderTaskManager.join and from the task's finished status.
     */
    public void start() {
        if(isRecording)
            throw new RuntimeException("Task has been started!");
        _start();
        isRecording=true;
    }

    /**
     * True between a successful start and stop. dispose does not change it.
     */
    private boolean isRecording=false;

    public void stop() {
        if(!isRecording)
            return;
        _join();
        isRecording=false;
    }

    public void dispose() {
        _dispose();
    }

    private static final int WHAT_RECORD_TASK_NETWORK_BANDWIDTH = 1;
    private static final int WHAT_RECORD_TASK_STATUS = 2;

    @CalledByNative
    private void notifyNetworkBandwidth(int status ,int bandwidth) {
        Log.i(TAG,"Network bandwidth status-->"+status+"!");
        mCallbackHandler.obtainMessage(WHAT_RECORD_TASK_NETWORK_BANDWIDTH, status, bandwidth).sendToTarget();
    }

    @CalledByNative
    private void notifyRecorderTaskStatus(int status){
        Log.i(TAG,"Recorder task status-->"+status+"!");
        mCallbackHandler.obtainMessage(WHAT_RECORD_TASK_STATUS,status,0).sendToTarget();
    }


    private RecorderStatisticData mStatisticData = new RecorderStatisticData();
    /**
     * Returns the same shared instance each time. Callers that keep it see later values written by
     * setStatisticData.
     */
    public RecorderStatisticData getStatisticData(){
        _getStatisticData();
        return mStatisticData;
    }

    @CalledByNative
    private void setStatisticData(int nb_frame, long nb_video_data, long nb_audio_data,
                                  long time_stamp, int buffer_count, int dropped_buffer_count,
                                  int network_bandwidth) {
        mStatisticData.setFrameCount(nb_frame);
        mStatisticData.setVideoData(nb_video_data);
        mStatisticData.setAudioData(nb_audio_data);
        mStatisticData.setTimeStamp(time_stamp);
        mStatisticData.setBufferCount(buffer_count);
        mStatisticData.setVideoDroppedFrameCount(dropped_buffer_count);
        mStatisticData.setNetworkBandwidth(network_bandwidth);
    }

//  JNI Binding
//========================================================================================

    private CallbackHandler mCallbackHandler;

    native private void   _initialize();

    native private  void   _setThreshhold(int durationLimit, int duration, int maxDuration);

    native private boolean  _setOutPut  (final String output, final String fmt);

    native private void   _start      ();

    native private void    _getStatisticData();

    native private void   _join       ();

    native private void   _dispose    ();

//========================================================================================

    private static class CallbackHandler extends WeakReferenceHandler<RecorderTask> {

        CallbackHandler(Looper looper, RecorderTask reference) {
            super(looper, reference);
        }

        @Override
        protected void handleMessage(RecorderTask r, Message msg) {
            switch (msg.what) {
                case  WHAT_RECORD_TASK_NETWORK_BANDWIDTH:
                    if (null != r._FeedbackListener) {
                        final int status = msg.arg1;
                        r._FeedbackListener.OnNetworkBandwidth(r, status, msg.arg2);
                    }
                    break;

                case  WHAT_RECORD_TASK_STATUS:
                    if(null != r._FeedbackListener) {
                        final int task_status = msg.arg1;
                        r._FeedbackListener.OnStatusChange(r, task_status);
                    }
                    break;

                default:
                    break;
            }
        }

    }


}

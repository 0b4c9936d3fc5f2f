/*
 * Drives one live push session on top of a RecorderTask: init sets the output and network
 * thresholds, addVideoStream and addAudioStream attach at most one stream each, start launches the
 * streams and then the task, and stop ends the streams while the task stays alive until release. A
 * feedback listener on the task logs statistics, passes bandwidth to the video stream and raises a
 * busy callback after repeated high-buffer reports. State is tracked by mRecorderTask being
 * non-null and by mIsRecording, and methods throw a RuntimeException when called out of that
 * order.
 */
package com.duanqu.qupai.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.duanqu.qupai.recorder.AudioPacketWriter;
import com.duanqu.qupai.recorder.RecorderStatisticData;
import com.duanqu.qupai.recorder.RecorderTask;

/**
 * 直播管理器
 */
public class LiveRecorderManager {

    public static final String TAG = "LiveRecorderManager";

    /**
     * 视频直播流
     */
    private LiveVideoStream mVideoStream;

    /**
     * 音频直播流
     */
    private LiveAudioStream mAudioStream;

    /**
     * 直播任务
     */
    private RecorderTask mRecorderTask;

    /**
     * 开始时间
     */
    private long mStartTime;

    /**
     * 录制时间输出
     */
    private AudioPacketWriter mAudioWriter;

    public LiveRecorderManager(){
    }

    private OnStatusCallback mOnStatusCallback;

    private OnNetWorkBusyListener mOnNetWorkBusyListener;

    public void setOnNetWorkBusyListener(OnNetWorkBusyListener l){
        mOnNetWorkBusyListener = l;
    }

    public void setOnStatusCallback(OnStatusCallback l){
        mOnStatusCallback = l;
    }

    /**
     * Must run once before any stream is added or started; a second call throws because the task
     * already exists.
     */
    public void init(String url, String fmt){
        if(mRecorderTask != null){
            throw new RuntimeException("Live recorder manager has been initialized!");
        }

        mRecorderTask = new RecorderTask();
        mRecorderTask.setOutPut(url, fmt);

        // 预设网络阈值
        mRecorderTask.setThreshhold(45, 5, 90);
        // The feedback listener is attached at init, so bandwidth and status reports reach this
        // manager from the moment the task starts.
        mRecorderTask.setFeedbackListener(mRecorderTaskFeedback);
    }

    /**
     * Only the third threshold value changes, and the first two stay as init set them. The call is
     * allowed only after init and before start; otherwise it throws.
     */
    public void setNetworkThreshHold(int threashhold_max){
        if(mRecorderTask == null){
            throw new RuntimeException("Live recorder manager is not initialized!");
        }

        if(mIsRecording){
            throw new RuntimeException("Live recorder manager has been started!");
        }

        mRecorderTask.setThreshhold(45, 5, threashhold_max); //MAX设置
    }

    /**
     * 添加视频直播流
     * @return 视频直播流
     */
    public LiveVideoStream addVideoStream(){
        if(mVideoStream != null){
            throw new RuntimeException("Only one video stream is supported!");
        }

        if(mRecorderTask == null){
            throw new RuntimeException("Live recorder manager is not initialized!");
        }

        // The video stream receives the task at construction, while the audio stream reaches the
        // task only through the AudioPacketWriter that start creates.
        mVideoStream = new LiveVideoStream(mRecorderTask);
        return mVideoStream;
    }

    /**
     * 设置音频直播流
     * @return 音频直播流
     */
    public LiveAudioStream addAudioStream(){
        if(mAudioStream != null){
            throw new RuntimeException("Only one audio stream is supported!");
        }

        if(mRecorderTask == null){
            throw new RuntimeException("Live recorder manager is not initialized!");
        }

        mAudioStream = new LiveAudioStream();
        return mAudioStream;
    }

    /**
     * 直播状态
     */
    private boolean mIsRecording = false;

    /**
     * Authentication counts as passed only when the preferences file holds exactly this value
     * under the error-code key; a missing key reads as -100 and fails.
     */
    private static final int QUPAI_MINI_AUTH_SUCCESS = 200;
    private static final String GLOBALSETTING = "qupai.minisdk.auth_setting";
    public static final String QUPAI_MINISDK_AUTH_ERROR_CODE = "qupai.minisdk.auth.error.code";
    private boolean checkIsAuthSuccess(Context context){
        int authCode = getIntGlobalItem(context, QUPAI_MINISDK_AUTH_ERROR_CODE, -100);
        return authCode == QUPAI_MINI_AUTH_SUCCESS;
    }
    /**
     * Reads an int from the private preferences file named by GLOBALSETTING and returns
     * defaultValue when the key is absent.
     */
    public int getIntGlobalItem(Context context,String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(GLOBALSETTING, Context.MODE_PRIVATE);
        return preferences.getInt(key,defaultValue);
    }
    /**
     * 开始推流
     * @param context
     */
    public void start(Context context){
        // The check runs before any state is touched, so a failed check leaves the manager
        // unstarted.
        if(!checkIsAuthSuccess(context)){
            throw new RuntimeException("Authentication failure,Please ensure the success of the authentication!");
        }
        start();

    }
    /**
     * 开始推流
     */
    public void start(){

        if(mRecorderTask == null){
            throw new RuntimeException("Live recorder manager has not been initialized!");
        }

        if(mVideoStream == null && mAudioStream == null){
            throw new RuntimeException("No live stream is found!");
        }

        if(mIsRecording){
            throw new RuntimeException("Live recorder manager has been started!");
        }

        // Both streams share one start time in microseconds, so their timestamps have a common
        // origin; getLiveStreamStatus divides it by 1000 to get milliseconds.
        mStartTime = System.nanoTime() / 1000L;

        // The encoders start before the task itself. Either stream may be missing, but not both,
        // as checked above.
        if(mVideoStream != null){
            mVideoStream.start(mStartTime);
        }

        if(mAudioStream != null){
            mAudioWriter = new AudioPacketWriter(mRecorderTask);   // 生成音频写入组件
            mAudioStream.start(mAudioWriter, mStartTime);  // 启动音频编码器
        }

        // The flag is set only after everything has started, so an exception during startup leaves
        // mIsRecording false.
        mRecorderTask.start();
        mIsRecording = true;
    }


    /**
     * 重连
     */
    public void reconnect(){
        if(!mIsRecording){
            throw new RuntimeException("Live recorder manager has not been started!");
        }
        // Restarts only the task, with a stop followed by a start, while the encoders keep running
        // on the original start time.
        mRecorderTask.stop();
        mRecorderTask.start();
    }

    /**
     * 获取直播状态数据
     * @return 视频直播状态数据接口
     */
    public LiveStreamStatus getLiveStreamStatus(){
        if(!mIsRecording){
            throw new RuntimeException("Live recorder manager has not been started!");
        }
        RecorderStatisticData statistic_data = mRecorderTask.getStatisticData();

        // 计算视频延时
        statistic_data.setVideoDelay(System.nanoTime() / 1000000L - statistic_data.getTimeStamp() - mStartTime / 1000L);

        // The delay is set on the object the task returned, and that object is handed back typed
        // as LiveStreamStatus.
        return statistic_data;
    }

    /**
     * 停止直播
     */
    public void stop(){

        if(!mIsRecording){
            throw new RuntimeException("Live recorder manager has not been started!");
        }

        // 停止视频流
        if(mVideoStream != null){
            // The streams are nulled so that addVideoStream and addAudioStream can be called again
            // before a later start.
            mVideoStream.stop();
            mVideoStream = null;
        }

        if(mAudioStream != null){
            mAudioStream.stop();
            mAudioStream = null;
        }

        if(mAudioWriter != null){
            // The end-of-stream marker is written only after the audio encoder has been stopped
            // and released.
            mAudioWriter.writeEOS();  // 写入音频结束标记
            mAudioWriter = null;
        }

        // The task keeps running after stop; only release stops and disposes it, and release
        // requires stop to have run first.
        mIsRecording = false;
    }

    /**
     * 释放直播管理器
     */
    public void release(){
        if(mIsRecording){
            throw new RuntimeException("Live recorder manager is running!");
        }

        if(mRecorderTask == null){
            throw new RuntimeException("Live recorder manager has not been initialized!");
        }

        mRecorderTask.stop();       // 停止直播任务
        mRecorderTask.dispose();  // 释放直播任务
    }

    /**
     * 状态回调接口
     */
    public interface OnStatusCallback{
        public void onNetworkStatusChange(int status);
    }

    /**
     * 直播网络带宽接口
     */
    protected interface OnNetworkBandwidthListener {
        public void onNetworkBusy(int status, int bandwidth); // 网络繁忙，降码率
        public void onNetworkFree(int bandwidth); // 网络空闲，升码率
    }

    public interface OnNetWorkBusyListener{
        public void onNetWorkBusy();
    }

    /**
     * Counts BUFFER_HIGH reports since the last BUFFER_FREE report or the last busy notification;
     * BUFFER_LOW and BUFFER_FULL reports leave it unchanged.
     */
    private int mNetWorkBusyCount = 0;

    private RecorderTask.OnFeedbackListener mRecorderTaskFeedback = new RecorderTask.OnFeedbackListener() {
        /**
         * 实时网络带宽
         * @param status 带宽状态
         * @param value 带宽
         */
        @Override
        public void OnNetworkBandwidth(RecorderTask task, int status, int value) {
            // Reports that arrive after stop are ignored, and this guard also keeps
            // getLiveStreamStatus below from throwing.
            if(!mIsRecording){
                return;
            }

            LiveStreamStatus stream_status = getLiveStreamStatus();
            Log.i(TAG, "Video frame count sent to network is " + stream_status.getVideoFrameCount());
            Log.i(TAG, "Video frame count buffered local is " + stream_status.getVideoBufferCount());
            Log.i(TAG, "Video frame count dropped is " + stream_status.getVideoDroppedFrameCount());
            Log.i(TAG, "Video current delay is " + stream_status.getVideoDelay());
            Log.i(TAG, "Current network bandwidth is " + stream_status.getNetworkBandwidth());
            // BUFFER_FREE passes the current bandwidth to the video stream's onNetworkFree and
            // resets the count; any other status goes to onNetworkBusy with the status and the
            // bandwidth.
            if(status == LiveStreamStatus.BUFFER_FREE){
                if(mIsRecording && mVideoStream != null){
                    mVideoStream.onNetworkFree(stream_status.getNetworkBandwidth());
                }
                mNetWorkBusyCount = 0;
            }else{
                if(mIsRecording && mVideoStream != null) {
                    mVideoStream.onNetworkBusy(status, stream_status.getNetworkBandwidth());
                }

                if(status == LiveStreamStatus.BUFFER_HIGH) {
                    mNetWorkBusyCount ++;
                    Log.i(TAG, "Busy count = " + mNetWorkBusyCount);
                    // For example, the reports HIGH, LOW, HIGH, HIGH give counts 1, 1, 2, 3, so
                    // the listener fires on the fourth report and the count resets to 0. With no
                    // listener set, the count keeps growing and fires on the first HIGH report
                    // after a listener is set.
                    if (mNetWorkBusyCount >= 3 && mOnNetWorkBusyListener != null) {
                        mOnNetWorkBusyListener.onNetWorkBusy();
                        mNetWorkBusyCount = 0;
                    }
                }
            }
        }

        /**
         * 网络状态改变
         */
        @Override
        public void OnStatusChange(RecorderTask task, int status) {
            // 具体查看LiveStreamStatus
            Log.i(TAG, "Status id = " + status);
            // Status codes are forwarded unchanged, and they are dropped when no callback is set.
            if(mOnStatusCallback != null){
                mOnStatusCallback.onNetworkStatusChange(status);
            }
        }
    };
}

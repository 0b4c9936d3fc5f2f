/*
 * Runs one camera preview and live recording on API 18 or later as a small state machine. The
 * constructor configures a CameraClient and a LiveRecorder, startPreview moves CREATED to PREVIEW,
 * startLiveRecord moves PREVIEW to RECORD with a new RecorderTask, and the stop methods step back
 * down until release ends in NONE. Each transition checks for its exact status and, on a mismatch,
 * logs and returns without acting. Listeners are handed to the task and the recorder when
 * recording starts.
 */
package com.duanqu.qupai.live;

import android.os.Build;
import android.util.Log;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.engine.session.LiveSessionCreateInfo;
import com.duanqu.qupai.media.LiveRecorder;
import com.duanqu.qupai.recorder.RecorderStatisticData;
import com.duanqu.qupai.recorder.RecorderTask;
import com.duanqu.qupai.render.Renderer;
import com.duanqu.qupai.utils.ProgressIndicator;

/**
 * 一个完整的录制流程，
 * 整个流程使用过程中除输出地址外，帧率，码率，预览大小等，需要在LiveSession初始化的时候，一次性设定好。
 *
 * 目前底层只支持4.3以上
 *
 */
public class LiveSession {
    private static final String TAG = "LiveSession";

    private int mStatus; //根据session当前正在做的工作设定

    /**
     * The values are distinct bits, but they are only compared with ==, so mStatus holds exactly
     * one of them.
     */
    private final int STATUS_NONE = 0;
    private final int STATUS_CREATED = 1;
    private final int STATUS_PREVIEW = 1 << 1;
    private final int STATUS_RECORD = 1 << 2;

    private CameraClient mCameraClient;

    private RecorderTask mCurrentTask;
    private LiveRecorder mLiveRecorder;

    /**
     * 获取状态
     * @return 状态
     */
    public int getStatus(){
        return mStatus;
    }

    /**
     * 根据创建参数构造录制会话
     *
     * @param info 会话创建参数
     * @param rotation 显示旋转角度
     */
    public LiveSession(LiveSessionCreateInfo info,int rotation){
        Log.e(TAG, "LiveSession created!");
        {
            mStatus = STATUS_CREATED;
        }

        //保存当前一次session所需要的参数
        {
            mCameraClient = new CameraClient();
            mCameraClient.setContentSize(info.getDisplayWidth(), info.getDisplayHeight());
            mCameraClient.setCameraFacing(info.getCameraFacing());
            mCameraClient.setDisplayRotation(rotation);
        }

        mLiveRecorder = new LiveRecorder();
        if (Build.VERSION.SDK_INT >= 18) {
            // The frame rate is fixed at 30; size, bit rate and key-frame interval come from the
            // creation info and are set once for the whole session.
            mLiveRecorder.initVideoRecorder(info.getDisplayWidth(), info.getDisplayHeight(), 30, info.getBitRate(), info.getIFrameInterval());

            mLiveRecorder.getVideoRecorder().setInput(mCameraClient, false);
        } else {
            // Below API 18 the constructor throws, after the CameraClient has already been built.
            throw new RuntimeException("System version not supported!");
        }
    }

    /**
     * 获取CameraClient对象
     * @return CameraClient对象
     */
    public CameraClient getCameraClient(){
        return mCameraClient;
    }

    /**
     * Both listeners are read only in startLiveRecord, so they must be set before recording
     * starts; a change made during a recording applies to the next one.
     */
    private ProgressIndicator.ProgressListener mProgressListener = null;

    public void setProgressListener(ProgressIndicator.ProgressListener listener){
        mProgressListener = listener;
    }

    private RecorderTask.OnFeedbackListener mFeedbackListener = null;

    public void setFeedbackListener(RecorderTask.OnFeedbackListener listener){
        mFeedbackListener = listener;
    }

    public void setCameraClientErrorListener(CameraClient.OnErrorListener listener){
        mCameraClient.setOnErrorListener(listener);
    }

    public void setRenderer(Renderer renderer){
        mCameraClient.setRendererCallback(renderer);
    }

    /**
     * 启动预览
     */
    public boolean startPreview(){
        Log.e(TAG, "LiveSession startPreview!");

        if(mStatus != STATUS_CREATED){
            Log.e(TAG, "Status Error!" + mStatus);
            return false;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            mCameraClient.startPreview();
            mStatus = STATUS_PREVIEW;
            return true;
        } else {
            Log.e(TAG, "Android version 18 or higher required! Current version is " + Build.VERSION.SDK_INT);
            return false;
        }
    }

    /**
     * 启动录制
     */
    public boolean startLiveRecord(String url, String fmt){
        Log.e(TAG, "LiveSession startRecord!");

        if(mStatus != STATUS_PREVIEW){
            Log.e(TAG, "Status Error!" + mStatus);
            return false;
        }

        mCurrentTask = new RecorderTask();
        // If the output cannot be set, the new task is disposed and the status stays PREVIEW, so
        // the call can be tried again.
        if(!mCurrentTask.setOutPut(url, fmt)){
            mCurrentTask.dispose();
            mCurrentTask = null;
            return false;
        }

        mCurrentTask.setFeedbackListener(mFeedbackListener); // 网络状态反馈

        mLiveRecorder.setProgressListener(mProgressListener); // 编码进度反馈
        mLiveRecorder.startRecord(mCurrentTask);

        mStatus = STATUS_RECORD;
        return true;
    }

    /**
     * 切换摄像头
     */
    public int switchCamera(){
        return mCameraClient.nextCamera();
    }

    public RecorderStatisticData getStatisticData(){
        // Returns null unless recording. The delay is the current millisecond clock minus the
        // statistic timestamp minus the recorder's start time divided by 1000.
        if(mStatus == STATUS_RECORD && mCurrentTask != null){
            RecorderStatisticData statistic_data = mCurrentTask.getStatisticData();
            // 计算视频延时
            statistic_data.setVideoDelay(System.nanoTime() / 1000000L - statistic_data.getTimeStamp() - mLiveRecorder.getmStartTime() / 1000L);
            return statistic_data;
        }
        return null;
    }

    /**
     * 停止录制
     */
    public void stopLiveRecord(){
        Log.e(TAG, "LiveSession stopRecord!");

        if(mStatus != STATUS_RECORD){
            Log.e(TAG, "Status Error!" + mStatus);
            return;
        }

        // The feedback listener is detached from the task before the recorder is stopped.
        mCurrentTask.setFeedbackListener(null);
        mCurrentTask = null;

        mLiveRecorder.stopRecord();
        mLiveRecorder.setProgressListener(null);

        mStatus = STATUS_PREVIEW;
    }

    /**
     * 停止预览
     */
    public void stopPreview(){
        Log.e(TAG, "LiveSession stopPreview!");

        if(mStatus != STATUS_PREVIEW){
            Log.e(TAG, "Status Error!" + mStatus);
            return;
        }

        mCameraClient.stopPreview();
        mStatus = STATUS_CREATED;
    }

    /**
     * 释放内存资源
     */
    public void release(){
        // Allowed only from CREATED, so a recording and a preview must both be stopped first;
        // otherwise it logs and returns.
        if(mStatus != STATUS_CREATED){
            Log.e(TAG, "Status Error!" + mStatus);
            return;
        }
        mCameraClient.onDestroy();
        mLiveRecorder.release();
        mStatus = STATUS_NONE;
    }

    private int mErrorCode = 0;

    public int getErrorCode(){
        return mErrorCode;
    }
}

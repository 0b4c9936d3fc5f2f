/*
 * Drives one camera-based live recording through a fixed state sequence, using the status values
 * below. CameraClient owns preview and rendering, while LiveRecorder encodes frames from the
 * camera client's recorder into a RecorderTask built for each recording. Every lifecycle method
 * checks the current status, logs and returns without acting when called out of order, and moves
 * to the next status only after its calls succeed. Listeners may be set at any time, but the
 * feedback and progress listeners are only read when a recording starts.
 */
package com.duanqu.qupai.live;

import android.os.Build;
import android.util.Log;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.engine.session.LiveSessionCreateInfo;
import com.duanqu.qupai.media.LiveRecorder;
import com.duanqu.qupai.recorder.RecorderTask;
import com.duanqu.qupai.render.Renderer;
import com.duanqu.qupai.utils.ProgressIndicator;

/**
 * Holds the state of a live recording session:
 * CREATED -> PREVIEW -> RECORD -> PREVIEW -> CREATED -> NONE.
 */
public class LiveSession {
    private static final String TAG = "LiveSession";

    private final int STATUS_NONE = 0;
    private final int STATUS_CREATED = 1;
    private final int STATUS_PREVIEW = 2;
    private final int STATUS_RECORD = 4;

    /**
     * A new session starts in CREATED, so startPreview is the first lifecycle call that does
     * anything.
     */
    private int mStatus = STATUS_CREATED;
    private boolean mMediaCodecHardwareSupported = false;

    private CameraClient mCameraClient = null;

    private RecorderTask mCurrentTask = null;

    private LiveRecorder mLiveRecorder = null;

    /**
     * The display size and camera facing come from the create info; cameraNO is passed as the
     * display rotation.
     */
    public LiveSession(LiveSessionCreateInfo liveSessionCreateInfo,int cameraNO) {
        Log.e(TAG, "LiveSession created!");

        mCameraClient = new CameraClient();
        mCameraClient.setContentSize(liveSessionCreateInfo.getDisplayWidth(), liveSessionCreateInfo.getDisplayHeight());
        mCameraClient.setCameraFacing(liveSessionCreateInfo.getCameraFacing());
        mCameraClient.setDisplayRotation(cameraNO);

        mLiveRecorder=new LiveRecorder();
    }

    public CameraClient getCameraClient() {
        return mCameraClient;
    }

    /**
     * Stored here and handed to LiveRecorder only inside startLiveRecord, so a listener set during
     * a recording takes effect at the next recording.
     */
    private ProgressIndicator.ProgressListener mProgressListener = null;

    public void setProgressListener(ProgressIndicator.ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * Copied into each new RecorderTask when it is created, so it must be set before
     * startLiveRecord to reach that task.
     */
    private RecorderTask.OnFeedbackListener mFeedbackListener = null;

    public void setFeedbackListener(RecorderTask.OnFeedbackListener feedbackListener) {
        mFeedbackListener = feedbackListener;
    }

    public void setCameraClientErrorListener(CameraClient.OnErrorListener errorListener) {
        mCameraClient.setOnErrorListener(errorListener);
    }

    public void setRenderer(Renderer renderer) {
        mCameraClient.setRendererCallback(renderer);
    }

    //System version >=4.3
    public boolean startPreview() {
        Log.e(TAG, "LiveSession startPreview!");

        // From any status other than CREATED, this logs and returns true without starting
        // anything.
        if (mStatus != STATUS_CREATED) {
            Log.e(TAG, "Status Error!" + mStatus);
            return true;
        }

        // On API 18 or higher the flag is set to true, so the first branch runs: the camera gets a
        // fake frame rate of 30 and 150, mode 10, and the preview starts. Below API 18 nothing is
        // started and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mMediaCodecHardwareSupported = true;
            if(mMediaCodecHardwareSupported) {
                mCameraClient.setFakeFrameRate(30, 150);
                mCameraClient.setMode(10);
            }else{
                mCameraClient.setMode(6);
            }
            mCameraClient.startPreview();
            mStatus = STATUS_PREVIEW;
            return true;
        } else {
            Log.e(TAG, "Android version 18 or higher required! Current version is " +
                    Build.VERSION.SDK_INT);
            return false;
        }
    }

    public boolean startLiveRecord(String outPut, String liveOption) {
        Log.e(TAG, "LiveSession startRecord!");

        // Only valid from PREVIEW; a second call while recording returns false.
        if (mStatus != STATUS_PREVIEW) {
            Log.e(TAG, "Status Error!" + mStatus);
            return false;
        }

        // Each recording gets a fresh task carrying the output, the live option and the current
        // feedback listener.
        mCurrentTask = new RecorderTask();
        mCurrentTask.setOutPut(outPut, liveOption);
        mCurrentTask.setFeedbackListener(mFeedbackListener);


        // The camera client's recorder is attached only when the hardware flag is set; the status
        // moves to RECORD either way.
        if (mMediaCodecHardwareSupported) {
            mLiveRecorder.setVideoRecorder(mCameraClient.getRecorder());
            mLiveRecorder.setProgressListener(mProgressListener);
            mLiveRecorder.startRecord(mCurrentTask);
        }

        mStatus = STATUS_RECORD;
        return true;
    }

    /**
     * Has no status check, so the camera can be switched in any status.
     */
    public void switchCamera() {
       mCameraClient.nextCamera();
    }

    public void stopLiveRecord() {
        Log.e(TAG, "LiveSession stopRecord!");

        if (mStatus != STATUS_RECORD) {
            Log.e(TAG, "Status Error!" + mStatus);
            return;
        }

        // After stopping, the progress listener and video recorder are detached so the next
        // startLiveRecord attaches fresh ones.
        mLiveRecorder.stopRecord();
        mLiveRecorder.setProgressListener(null);
        mLiveRecorder.setVideoRecorder(null);
        mStatus = STATUS_PREVIEW;
    }


    public void stopPreview() {
        Log.e(TAG, "LiveSession stopPreview!");

        // Only valid from PREVIEW, so a running recording must be stopped with stopLiveRecord
        // first.
        if (mStatus != STATUS_PREVIEW) {
            Log.e(TAG, "Status Error!" + mStatus);
            return;
        }

        mCameraClient.stopPreview();
        mStatus = STATUS_CREATED;
    }

    public void release() {
        // Only valid from CREATED. After it the status is NONE, which no method accepts, so a
        // released session cannot be restarted.
        if (mStatus != STATUS_CREATED) {
            Log.e(TAG, "Status Error!" + mStatus);
            return;
        }

        mCameraClient.onDestroy();
        mLiveRecorder.release();
        mStatus = STATUS_NONE;
    }


    private int mErrorCode = 0;

    public int getErrorCode() {
        return mErrorCode;
    }


}

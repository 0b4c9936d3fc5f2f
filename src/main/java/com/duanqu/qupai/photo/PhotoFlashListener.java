/*
 * Steps the camera flash through its modes on each click and keeps the button icon matched to the
 * mode the camera accepted. A click picks the next mode (off, then on, then auto, then back to
 * off) as mTargetFlashMode and asks the CameraClient to apply it. onCaptureResult commits that
 * target or marks flash forbidden, then redraws the icon. On a camera switch the listener asks
 * again for the current mode, or for the last usable one if the current camera had flash
 * forbidden.
 */
package com.duanqu.qupai.photo;

import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.camera.CaptureRequest;
import com.duanqu.qupai.recorder.R;

/**
 * 相机闪光灯
 */

public class PhotoFlashListener implements View.OnClickListener, CaptureRequest.OnCaptureRequestResultListener,PhotoSwitchCameraListener.OnCameraSwitchListener{
    /**
     * This marker mode stands for a camera that rejected a flash request. The icon shows the
     * forbidden drawable, and clicks are ignored while it is set.
     */
    private static final String FLASH_MODE_FORBIDDEN = "forbidden";

    private ImageView mImageView;
    private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    private String mTargetFlashMode;
    /**
     * Keeps the last mode a camera accepted, so it can be restored after switching away from a
     * camera without flash.
     */
    private String mLastFlashMode = FLASH_MODE_FORBIDDEN;
    private CameraClient mCameraClient;

    PhotoFlashListener(ImageView view, CameraClient camera_client){
        view.setOnClickListener(this);
        mImageView = view;
        mCameraClient = camera_client;
        update();
    }

    @Override
    public void onClick(View view){
        switch (mFlashMode){
        case Camera.Parameters.FLASH_MODE_OFF:
            mTargetFlashMode = Camera.Parameters.FLASH_MODE_ON;
            break;
        case Camera.Parameters.FLASH_MODE_ON:
            mTargetFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
            break;
        case Camera.Parameters.FLASH_MODE_AUTO:
            mTargetFlashMode = Camera.Parameters.FLASH_MODE_OFF;
            break;
        // Any other mode, including forbidden, leaves the click without effect.
        default: return;
        }
        mCameraClient.setFlashMode(mTargetFlashMode, this);
    }

    @Override
    public void onCameraSwitch(boolean isFront) {
        // Example: the back camera is on "on", and the front camera rejects it, so the mode
        // becomes forbidden. Switching back then asks for "on" again from mLastFlashMode.
        if(mFlashMode != FLASH_MODE_FORBIDDEN){
            mLastFlashMode = mFlashMode;
            mTargetFlashMode = mFlashMode;
        }else{
            if(mLastFlashMode != FLASH_MODE_FORBIDDEN){
                mTargetFlashMode = mLastFlashMode;
            }
        }
        mCameraClient.setFlashMode(mTargetFlashMode, this);
    }

    private void update() {
        switch (mFlashMode){
        case Camera.Parameters.FLASH_MODE_OFF:
            mImageView.setImageResource(R.drawable.btn_qupai_photo_flashlight_off);
            break;
        case Camera.Parameters.FLASH_MODE_ON:
            mImageView.setImageResource(R.drawable.btn_qupai_photo_flashlight_on);
            break;
        case Camera.Parameters.FLASH_MODE_AUTO:
            mImageView.setImageResource(R.drawable.btn_qupai_photo_flashlight_auto);
            break;
        default:
            mImageView.setImageResource(R.drawable.btn_qupai_photo_flashlight_forbidden);
            break;
        }
    }

    @Override
    public void onCaptureResult(int result){
        // Only result 1 commits the requested mode, and any other value is treated as a refusal.
        if(result == 1){
            mFlashMode = mTargetFlashMode;
            update();
        }else{
            mFlashMode = FLASH_MODE_FORBIDDEN;
            update();
        }
    }
}

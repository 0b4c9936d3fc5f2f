/*
 * Switches to the next camera on each button click, then tells every registered listener, in the
 * order added, whether the now-active camera faces front. The constructor installs itself as the
 * button's click listener, replacing any earlier one. Listeners cannot be removed.
 */
package com.duanqu.qupai.photo;

import android.view.View;

import com.duanqu.qupai.android.camera.CameraClient;

import java.util.ArrayList;

public class PhotoSwitchCameraListener implements View.OnClickListener{

    private CameraClient mCameraClient;

    public void addOnCameraSwitchListener(OnCameraSwitchListener listener) {
        mListeners.add(listener);
    }

    interface OnCameraSwitchListener {

        void onCameraSwitch(boolean isFrontCamera);
    }

    private ArrayList<OnCameraSwitchListener> mListeners = new ArrayList<OnCameraSwitchListener>();

    PhotoSwitchCameraListener(View button, CameraClient cameraClient) {
        button.setOnClickListener(this);
        mCameraClient = cameraClient;
    }


    @Override
    public void onClick(View v) {
        mCameraClient.nextCamera();

        for (OnCameraSwitchListener l : mListeners) {
            l.onCameraSwitch(mCameraClient.isFrontCamera());
        }
    }

}

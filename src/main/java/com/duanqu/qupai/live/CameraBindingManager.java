/*
 * Relays every camera lifecycle event it receives as a CameraClient.Callback to each callback
 * registered through addCameraBinding, in the order they were added, passing the same client
 * through. It also holds the one CameraClient given at construction and returns it as it is.
 */
package com.duanqu.qupai.live;

import com.duanqu.qupai.android.camera.CameraClient;

import java.util.ArrayList;

/**
 * Camera控制类
 */

public class CameraBindingManager  implements CameraClient.Callback  {

    protected CameraClient mCameraClient;

    public  CameraBindingManager(CameraClient client){
        mCameraClient=client;
    }

    /**
     * Registered callbacks; nothing removes entries, and a callback added twice is notified twice
     * per event.
     */
    private final ArrayList<CameraClient.Callback> mCallbackList = new ArrayList<CameraClient.Callback>();

    public CameraClient getCameraClient(){
        return this.mCameraClient;

    }
    public void addCameraBinding(CameraClient.Callback binding){

        mCallbackList.add(binding);
    }

    @Override
    public void onDeviceAttach(CameraClient client) {
        // The other four events use the same loop: one call per entry, so an exception thrown by
        // one callback stops delivery to the callbacks after it.
        for (CameraClient.Callback cb : mCallbackList) {
            cb.onDeviceAttach(client);
        }
    }

    @Override
    public void onSessionAttach(CameraClient client) {
        for (CameraClient.Callback cb : mCallbackList) {
            cb.onSessionAttach(client);
        }
    }

    @Override
    public void onCaptureUpdate(CameraClient client) {
        for (CameraClient.Callback cb : mCallbackList) {
            cb.onCaptureUpdate(client);
        }

    }

    @Override
    public void onSessionDetach(CameraClient client) {
        for (CameraClient.Callback cb : mCallbackList) {
            cb.onSessionDetach(client);
        }
    }

    @Override
    public void onDeviceDetach(CameraClient client) {
        for (CameraClient.Callback cb : mCallbackList) {
            cb.onDeviceDetach(client);
        }

    }
}

/*
 * Base camera callback with empty handlers. Each constructor takes the CameraClient from a
 * CameraBindingManager or a RecorderBinding and registers this object for its callbacks.
 * Subclasses override only the events they need and can reach the camera through _Holder.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.live.CameraBindingManager;

/**
 * 主要是提前把 监听摄像头的回调都重写
 */
 public class ACameraViewBinding implements CameraClient.Callback {

    protected CameraClient _Holder;

    public ACameraViewBinding(CameraBindingManager bm){
        _Holder = bm.getCameraClient();
        bm.addCameraBinding(this);
    }
    public ACameraViewBinding(RecorderBinding parent){
        _Holder = parent.getCameraClient();
        parent.addCallback(this);
    }
    @Override
    public void onSessionAttach(CameraClient client) {

    }

    @Override
    public void onSessionDetach(CameraClient client) {

    }

    @Override
    public void onDeviceAttach(CameraClient client) {

    }

    @Override
    public void onDeviceDetach(CameraClient client) {

    }

    @Override
    public void onCaptureUpdate(CameraClient client) {

    }
}

/*
 * Turns a touch point in the content view into normalized coordinates for a camera autofocus
 * request. It shows the focus-area indicator only when the camera accepts the request and passes
 * the result on to it. It focuses the center when a camera session attaches and cancels the
 * indicator when the session detaches.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.android.camera.AutoFocusCallback;
import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.camera.CameraDevice;

/**
 * 一个自动聚焦的控制类
 *
 */
 public class AutoFocusControl extends ACameraViewBinding implements AutoFocusCallback {


    private final FocusAreaMediator _FocusArea;
    private final View _ContentView;

    public AutoFocusControl(RecorderBinding parent,/**插入点（container）*/View contentView, FocusAreaMediator focusArea) {
        super(parent);/** 将autoFocusControl插到recorderBinding中**/
        parent.getCameraClient().setAutoFocusCallback(this);
        _ContentView=contentView;
        _FocusArea = focusArea;

    }

    /**
     * Coordinates are content-view pixels scaled to 0..1: (540, 960) in a 1080x1920 view gives
     * (0.5, 0.5). Without a session nothing happens.
     */
    public void autoFocus(float parent_x, float parent_y) {
        if(! _Holder.hasSession()) {
            return;
        }

        int content_view_w = _ContentView.getWidth();
        int content_view_h = _ContentView.getHeight();

        float x = parent_x / content_view_w;
        float y = parent_y / content_view_h;

        // A rejected request leaves the indicator untouched.
        if(! _Holder.autoFocus(x, y,null)){
            return;
        }

        _FocusArea.onAutoFocusStart(parent_x, parent_y);
    }

    @Override
    public void onAutoFocus(boolean success, CameraDevice camera) {
        _FocusArea.onAutoFocus(success);
    }

    @Override
    public void onAutoFocusMoving(boolean start, CameraDevice camera) {

    }

    @Override
    public void onSessionAttach(CameraClient client) {
        // The initial focus uses integer halves of the view size, for example 540 and 960 for a
        // 1080x1920 view.
        super.onSessionAttach(client);
        /** cameraClient 调用onSessionAttach 它会调用这个函数**/
        int content_view_w = _ContentView.getWidth();
        int content_view_h = _ContentView.getHeight();
		/* set initial focus point */
        autoFocus(content_view_w / 2, content_view_h / 2);
    }

    @Override
    public void onSessionDetach(CameraClient client) {
        super.onSessionDetach(client);
        _FocusArea.cancel();
    }
}

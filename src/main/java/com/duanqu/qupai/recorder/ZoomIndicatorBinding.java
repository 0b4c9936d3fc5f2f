/*
 * Keeps a zoom indicator on a TextView in step with the camera client. It shows the zoom when the
 * session attaches and again after every capture update.
 */
package com.duanqu.qupai.recorder;

import android.widget.TextView;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.photo.ZoomIndicator;

/**
 * Shows the camera's zoom ratio whenever the capture request changes.
 */
public class ZoomIndicatorBinding extends ACameraViewBinding {

    private final ZoomIndicator _Indicator;

    public ZoomIndicatorBinding(RecorderBinding binding, TextView view) {
        super(binding);
        _Indicator = new ZoomIndicator(view);
    }

    @Override
    public void onSessionAttach(CameraClient client) {
        // The superclass handler runs first, then the indicator reads the client's current zoom.
        super.onSessionAttach(client);
        _Indicator.setZoom(client.getZoom());
    }

    @Override
    public void onCaptureUpdate(CameraClient client) {
        super.onCaptureUpdate(client);
        _Indicator.setZoom(client.getZoom());
    }
}

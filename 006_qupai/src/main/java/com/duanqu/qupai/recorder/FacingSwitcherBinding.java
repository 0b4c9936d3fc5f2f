/*
 * Shows a camera-switch button only on devices with more than one camera, and disables it while
 * recording. Each click moves to the next camera. It then sets the shared beauty-skin state to
 * follow the new camera, on for the front camera and off for the back one, and re-applies the
 * skin.
 */
package com.duanqu.qupai.recorder;

import android.hardware.Camera;
import android.view.View;

import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class FacingSwitcherBinding extends ACameraViewBinding implements Observer, View.OnClickListener {

    private final View _View;
    private RecordBeautifySkin _Skin;

    public FacingSwitcherBinding(RecorderBinding recorderBinding, View view,RecordBeautifySkin skin) {
        super(recorderBinding);

        _View = view;
        _View.setOnClickListener(this);
        // Camera.getNumberOfCameras() is read once, here; with a single camera there is nothing to
        // switch to, so the view is removed from layout.
        _View.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        _Skin = skin;
    }

    @Override
    public void onClick(View v) {
        _Holder.nextCamera();
        // Beauty that is on while the related flag is off is left as it is after the switch. In
        // every other case beauty is driven by which camera is now active.
        if(_Skin.beautyOn() && !_Skin.relatedBeautyOn()
                ) return;
        if(_Holder.isFrontCamera()){
            _Skin.setBeautyOn(true);
            _Skin.setRelatedBeautyOn(true);
        }else{
            _Skin.setBeautyOn(false);
            _Skin.setRelatedBeautyOn(false);
        }
        // setBeautyOn and setRelatedBeautyOn only change state, so update() is needed to push it
        // to the renderer, the slider and the session.
        this._Skin.update();
    }

    @Override
    public void update(Observable observable, Object data) {
        RecorderSession mediator = (RecorderSession) data;

        // The observable passes the session as the data argument. The button is locked for the
        // whole time a recording runs.
        _View.setEnabled(!mediator.isRecording());
    }
}

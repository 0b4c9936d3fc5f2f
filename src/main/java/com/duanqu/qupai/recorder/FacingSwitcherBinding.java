/*
 * Switches between cameras on tap, shows the button only on devices with more than one camera, and
 * disables it while recording.
 */
package com.duanqu.qupai.recorder;

import android.hardware.Camera;
import android.view.View;

import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class FacingSwitcherBinding
        extends ACameraViewBinding
        implements View.OnClickListener, Observer
{

    private final View _View;
    private RecordBeautifySkin _Skin;
    public FacingSwitcherBinding(RecorderBinding binding, View view,RecordBeautifySkin skin) {
        super(binding);
        _View = view;
        _View.setOnClickListener(this);
        _View.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        _Skin=skin;
    }

    @Override
    public void onClick(View v) {
        _Holder.nextCamera();
        // A beauty filter turned on by hand (related flag false) survives the switch. Otherwise
        // beauty follows the facing: for example, back to front turns it on and marks it related,
        // and front to back then turns it off again.
        if(_Skin.beautyOn()&&!_Skin.relatedBeautyOn()){
            return;
        }

        if(_Holder.isFrontCamera()){
            _Skin.setBeautyOn(true);
            _Skin.setRelatedBeautyOn(true);
        }else {
            _Skin.setBeautyOn(false);
            _Skin.setRelatedBeautyOn(false);
        }
        _Skin.update();
    }

    @Override
    public void update(Observable object, Object content) {
        final RecorderSession mediator = (RecorderSession)content;
        _View.setEnabled(!mediator.isRecording());
    }
}

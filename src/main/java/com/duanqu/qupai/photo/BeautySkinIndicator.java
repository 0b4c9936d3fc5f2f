/*
 * Ties a degree seek bar and its percentage label to a BeautySkin. The label follows every
 * progress change, but the degree is pushed to BeautySkin only when a drag ends. The whole view
 * shows or hides as beauty skin is turned on or off.
 */
package com.duanqu.qupai.photo;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duanqu.qupai.beautyskin.BeautySkin;
import com.duanqu.qupai.recorder.R;

/**
 * The beauty skin degree bar with its percentage, shown while beauty skin is on. The degree is
 * applied when dragging ends.
 */
public class BeautySkinIndicator implements PhotoBeautySkinListener.OnBeautyEnabledListener,
        SeekBar.OnSeekBarChangeListener {

    private final View mView;
    private final TextView mRatio;
    private final BeautySkin mBeautySkin;

    BeautySkinIndicator(View view, BeautySkin beautySkin) {
        mView = view;
        mBeautySkin = beautySkin;
        mRatio = (TextView) view.findViewById(R.id.process);

        final SeekBar seek_bar = (SeekBar) view.findViewById(R.id.skinSeekBar);
        // Starts from the current degree so the bar and label match BeautySkin before any touch;
        // e.g. degree 80 shows 80%.
        final int degree = beautySkin.getBeautySkinDegree();
        seek_bar.setProgress(degree);
        mRatio.setText(degree + "%");
        seek_bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onBeautyEnabled(boolean enabled) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout while beauty skin is off.
        mView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mRatio.setText(progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mBeautySkin.setBeautySkinDegree(seekBar.getProgress());
    }
}

/*
 * Drives one curtain view from the page's lifecycle. onPause shows the curtain opaque at once;
 * onResume shows it opaque, fades it out, and then removes it from layout.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

/**
 * The curtain covers the camera preview while the page is paused and fades away once it resumes.
 */
public class CurtainMediator {

    private final View _Curtain;

    public CurtainMediator(View root) {
        // The root must contain R.id.camera_curtain, otherwise later calls fail on a null view.
        _Curtain = root.findViewById(R.id.camera_curtain);
    }

    public void onResume() {
        // Stopping any fade that is still running keeps it from changing the alpha that is set
        // below.
        _Curtain.animate().cancel();
        _Curtain.setAlpha(1);
        _Curtain.setVisibility(View.VISIBLE);
        _Curtain.animate()
                .alpha(0)
                .setDuration(_Curtain.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        _Curtain.setVisibility(View.GONE);
                    }
                });
    }

    public void onPause() {
        _Curtain.animate().cancel();
        _Curtain.setAlpha(1);
        _Curtain.setVisibility(View.VISIBLE);
    }
}

/*
 * Extends the app's Tracker for the video trim screen. Besides forwarding every event to the base
 * class, it reports a finished import cut as an import_cut_ok event. Once the media player is
 * prepared, it shows up to two coach-mark balloons over the video surface. The balloons come from
 * a nested Tutorial subclass whose preference keys record whether each one is still due. When
 * neither is due the tutorial is null and all tutorial calls are skipped, and a touch removes both
 * balloons before the base class handles it.
 */
package com.duanqu.qupai.trim;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.Gravity;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.tutorial.Tutorial;
import com.duanqu.qupai.widget.overlay.BalloonOverlay;
import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import java.util.Map;

import javax.inject.Inject;

@PerActivity
class TrimmerTracker extends Tracker {
    /**
     * Null when both tutorial preferences are already stored as false; every use checks for that
     * first.
     */
    private  TrimTutorial _Tutorial;
    private Context _Context;

    @Inject
    TrimmerTracker(VideoTrimActivity activity,
                   OverlayManager om,
                   SharedPreferences prefs){
        _Tutorial = TrimTutorial.getInstance(activity, om, prefs);
        _Context = activity;
    }

    @Override
    public void track(int event, Object data) {
        // The base class sees every event before the trim-specific handling runs.
        super.track(event, data);

        if (event == R.id.qupai_event_media_player_prepared) {
            // For the prepared event the data argument must be the MediaPlayer; any other type
            // throws ClassCastException here.
            final MediaPlayer mp = (MediaPlayer)data;
            if (_Tutorial != null) {
                _Tutorial.showBottomBalloon();
                // The bottom balloon is always offered; the center one only when the video is not
                // square, e.g. for 1280x720 but not for 720x720.
                if (mp.getVideoWidth() != mp.getVideoHeight())
                    _Tutorial.showCenterBalloon();
            }
        } else if(event == R.id.qupai_event_import_cut_ok){
            sendEvent("import_cut_ok", _Context);
        }
    }

    @Override
    public void track(int event, Map<String, String> map) {
        super.track(event, map);
        // The map overload reports import_cut_ok too, so the event is sent whichever overload the
        // caller uses.
        if(event == R.id.qupai_event_import_cut_ok){
            sendEvent("import_cut_ok", _Context);
        }
    }

    @Override
    public void onTouch() {
        if (_Tutorial != null)
            _Tutorial.onTouch();
        super.onTouch();
    }

    private static class TrimTutorial extends Tutorial {
        private static final String PREFS_TRIM_CENTER_TUTORIAL
                                    = "com.duanqu.qupai.tutorial.TRIM_CENTER_TUTORIAL";
        private static final String PREFS_TRIM_BOTTOM_TUTORIAL
                                    = "com.duanqu.qupai.tutorial.TRIM_BOTTOM_TUTORIAL";

        private static final int BALLOON_OVERLAY_TRIM_CENTER = 1;
        private static final int BALLOON_OVERLAY_TRIM_BOTTOM = 2;

        public static TrimTutorial getInstance(VideoTrimActivity activity,
                                               OverlayManager om,
                                               SharedPreferences prefs){
            // A missing key reads as true, so a tutorial is created unless both keys are stored as
            // false.
            if (!prefs.getBoolean(PREFS_TRIM_BOTTOM_TUTORIAL, true) &&
                !prefs.getBoolean(PREFS_TRIM_CENTER_TUTORIAL, true))
                return null;
            else
                return new TrimTutorial(activity, om, prefs);
        }

        public TrimTutorial(Activity activity, OverlayManager om, SharedPreferences prefs){
            super(activity, om, prefs);
        }

        /**
         * Maps the two balloon ids to overlays anchored on the video surface; any other id is left
         * to the base class.
         */
        @Override
        protected Overlay onCreateOverlay(int which) {
            switch (which) {
                case BALLOON_OVERLAY_TRIM_CENTER: {
                    BalloonOverlay trim_center = new BalloonOverlay();
                    trim_center.setAnchor(R.id.video_surfaceLayout);
                    // The center balloon is referenced to the middle of the video surface.
                    trim_center.setAnchorReference(Gravity.CENTER);
                    trim_center.setLayoutGravity(Gravity.TOP | Gravity.LEFT);
                    trim_center.setLayoutReference(Gravity.CENTER);
                    trim_center.setLayout(R.layout.coach_mark_qupai_trim_center);

                    return trim_center;
                }
                case BALLOON_OVERLAY_TRIM_BOTTOM:
                    BalloonOverlay trim_bottom = new BalloonOverlay();
                    trim_bottom.setAnchor(R.id.video_surfaceLayout);
                    // The bottom balloon is referenced to the bottom edge across the full width of
                    // the surface and aligned to the left.
                    trim_bottom.setAnchorReference(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
                    trim_bottom.setLayoutGravity(Gravity.BOTTOM | Gravity.LEFT);
                    trim_bottom.setLayoutReference(Gravity.BOTTOM | Gravity.LEFT);
                    trim_bottom.setLayout(R.layout.coach_mark_qupai_trim_bottom);

                    return trim_bottom;
            }
            return super.onCreateOverlay(which);
        }

        public void showCenterBalloon() {
            // The preference key and the overlay id are passed together to addOverlayOnce from
            // Tutorial, once for each balloon.
            addOverlayOnce(PREFS_TRIM_CENTER_TUTORIAL, BALLOON_OVERLAY_TRIM_CENTER);
        }

        public void showBottomBalloon() {
            addOverlayOnce(PREFS_TRIM_BOTTOM_TUTORIAL, BALLOON_OVERLAY_TRIM_BOTTOM);
        }

        public void onTouch() {
            // Both balloons are removed on any touch, whether or not they are showing.
            removeOverlay(BALLOON_OVERLAY_TRIM_BOTTOM);
            removeOverlay(BALLOON_OVERLAY_TRIM_CENTER);
        }

    }
}

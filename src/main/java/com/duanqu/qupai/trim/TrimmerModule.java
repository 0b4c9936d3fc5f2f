/*
 * Dagger module for the trim page. It binds the activity it was built with, one OverlayManager per
 * activity scope made on that activity, and that activity's shared preferences.
 */
package com.duanqu.qupai.trim;

import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.Module;
import dagger.Provides;

@Module
class TrimmerModule {

    private final VideoTrimActivity _Activity;

    TrimmerModule(VideoTrimActivity activity) {
        _Activity = activity;
    }

    @Provides
    VideoTrimActivity provideActivity() {
        return _Activity;
    }

    @Provides
    @PerActivity
    OverlayManager provideOverlayManager(VideoTrimActivity activity) {
        return new OverlayManager(activity);
    }

    /**
     * The same preferences as the other pages' tutorials (VideoActivityModule).
     */
    @Provides
    @PerActivity
    SharedPreferences getSharedPreferences() {
        // Mode 0 is Context.MODE_PRIVATE. The name must stay the one the other pages pass, or the
        // tutorial state would stop being shared.
        return _Activity.getSharedPreferences((String) null, 0);
    }
}

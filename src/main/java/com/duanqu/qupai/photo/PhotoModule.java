/*
 * Dagger module bound to one PhotoFragment. It provides that fragment, plus per-fragment instances
 * of OverlayManager, ClipManager and RecorderPrefs, built from the fragment or from the injected
 * options, project connection and shared preferences.
 */
package com.duanqu.qupai.photo;

import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.RecorderPrefs;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.Module;
import dagger.Provides;

@Module
class PhotoModule {

    private final PhotoFragment _Fragemnt;

    PhotoModule(PhotoFragment fragment) {
        _Fragemnt = fragment;
    }

    @Provides
    PhotoFragment provideFragment() {
        return _Fragemnt;
    }

    /**
     * With the PerFragment scope, one OverlayManager is shared within each fragment component.
     */
    @PerFragment
    @Provides
    OverlayManager provideOverlayManager() {
        return new OverlayManager(_Fragemnt);
    }

    @PerFragment
    @Provides
    ClipManager provideClipManager(ProjectOptions options, ProjectConnection conn) {
        ClipManager cm = new ClipManager(conn);
        // The option durations are scaled by 1000 and truncated to int. For example, 15.5 becomes
        // 15500.
        int max_dur = (int)(options.durationMax * 1000);
        int min_dur = (int)(options.durationMin * 1000);
        cm.setMaxDuration(max_dur);
        cm.setMinDuration(min_dur);
        return cm;
    }

    @PerFragment
    @Provides
    RecorderPrefs provideRecorderPrefs(SharedPreferences prefs) {
        return new RecorderPrefs(prefs);
    }
}

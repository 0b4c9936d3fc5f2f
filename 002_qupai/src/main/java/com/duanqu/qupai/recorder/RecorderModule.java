/*
 * Dagger module that supplies the recording fragment and the per-fragment objects built from it or
 * from injected dependencies. These are an overlay manager bound to the fragment, a clip manager
 * over the project connection with its duration bounds set, and recorder preferences that wrap the
 * shared preferences. The @PerFragment providers yield one instance per fragment scope.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.Module;
import dagger.Provides;

@Module
class RecorderModule {

    RecorderModule(VideoRecordFragment fragment){
        _Fragemnt = fragment;
    }

    @Provides
    VideoRecordFragment provideFragment() {
        return _Fragemnt;
    }

    @Provides
    @PerFragment
    OverlayManager provideOverlayManager(){
        return new OverlayManager(_Fragemnt);
    }

    @Provides
    @PerFragment
    ClipManager provideClipManager(VideoSessionCreateInfo info, ProjectConnection conn){
        ClipManager cm = new ClipManager(conn);
        // Both bounds are scaled by 1000 before the clip manager receives them; for example, a
        // limit of 8.5 becomes 8500. The int cast drops any fraction left after scaling.
        int max_dur = (int) (info.getOutputDurationLimit() * 1000);
        int min_dur = (int) (info.getOutputDurationMin() * 1000);

        cm.setMaxDuration(max_dur);
        cm.setMinDuration(min_dur);
        return cm;
    }

    @Provides
    @PerFragment
    RecorderPrefs provideRecorderPrefs(SharedPreferences prefs){

        return new RecorderPrefs(prefs);
    }



    private final VideoRecordFragment _Fragemnt;
}

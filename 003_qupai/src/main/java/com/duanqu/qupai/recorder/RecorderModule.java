/*
 * Dagger module for the recorder fragment. It supplies the fragment itself, a fragment-scoped
 * overlay manager bound to that fragment, and a fragment-scoped clip manager. The clip manager is
 * built on the project connection, with limits taken from the session create info.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.Module;
import dagger.Provides;

@Module
class RecorderModule {
    private final VideoRecordFragment _Fragemnt;

    RecorderModule(final VideoRecordFragment fragment) {
        _Fragemnt = fragment;
    }

    @Provides
    VideoRecordFragment provideFragment() {
        return _Fragemnt;
    }

    /**
     * PerFragment scope means one OverlayManager per component instance, shared by everything it
     * injects.
     */
    @Provides @PerFragment
    OverlayManager provideOverlayManager() {
        return new OverlayManager(_Fragemnt);
    }

    /**
     * @see com.duanqu.qupai.recorder.RecorderSession#getClipManager()
     */
    @Provides @PerFragment
    ClipManager provideClipManager(final VideoSessionCreateInfo info, final ProjectConnection conn) {
        final ClipManager cm = new ClipManager(conn);

        // Converts the duration limits from seconds to milliseconds, and the cast truncates any
        // fraction. For example, a limit of 8.0 gives 8000 and a minimum of 2.0 gives 2000.
        final int max_dur = (int) (info.getOutputDurationLimit() * 1000.0);
        final int min_dur = (int) (info.getOutputDurationMin() * 1000.0);

        cm.setMaxDuration(max_dur);
        cm.setMinDuration(min_dur);

        return cm;
    }
}

/*
 * Dagger module that keeps the VideoRecordFragment and supplies the recorder screen's objects. The
 * @PerFragment providers yield one instance per component. The fragment and its session client are
 * unscoped and are read again on each request. The session is built from the ClipManager and
 * Recorder9 supplied here, and the self-timer from that session plus RecorderPrefs, so these
 * objects share one clip manager and one recorder.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.Module;
import dagger.Provides;

@Module
class RecorderModule {

    private final VideoRecordFragment _Fragemnt;

    RecorderModule(VideoRecordFragment fragemnt) {
        _Fragemnt = fragemnt;
    }

    @Provides VideoRecordFragment provideFragment() {
        return _Fragemnt;
    }

    @Provides
    @PerFragment
    OverlayManager provideOverlayManager() {
        return new OverlayManager(_Fragemnt);
    }

    @Provides
    @PerFragment
    ClipManager provideClipManager(
            ProjectOptions opt,
            ProjectConnection conn) {
        final ClipManager cm = new ClipManager(conn);
        // The durations are in seconds and are converted to whole milliseconds; the int cast
        // truncates, so 8.5 s gives 8500 ms and 0.0019 s gives 1 ms.
        final int maxDurationMillis = (int) (opt.durationMax * 1000f);
        final int minDurationMillis = (int) (opt.durationMin * 1000f);
        cm.setMaxDuration(maxDurationMillis);
        cm.setMinDuration(minDurationMillis);
        return cm;
    }

    @Provides
    @PerFragment
    RecorderPrefs provideRecorderPrefs(SharedPreferences preferences) {
        return new RecorderPrefs(preferences);
    }

    @Provides
    @PerFragment
    RecorderSession provideSession(
            RecorderSessionClient session_client,
            UISettings            ui_settings,
            ProjectOptions        options,
            Recorder9             recorder,
            ClipManager           cm,
            SharedPreferences     prefs) {

        return new RecorderSession(
                session_client,
                ui_settings,
                options,
                recorder,
                cm,
                prefs);
    }

    @Provides
    @PerFragment
    Recorder9 provideRecorder() {
        return new Recorder9();
    }

    @Provides
    @PerFragment
    SelfTimerModel provideSelfTimer(
            RecorderSession session,
            RecorderPrefs prefs) {
        return new SelfTimerModel(session, prefs);
    }

    @Provides RecorderSessionClient provideSessionClient() {
        // The field is read on every request, so it must be set on the fragment before the
        // component resolves the session.
        return _Fragemnt._SessionClient;
    }
}

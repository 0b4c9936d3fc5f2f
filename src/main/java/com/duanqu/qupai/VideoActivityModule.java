/*
 * Provides the activity-scoped objects built from the activity passed in. The workspace comes from
 * the session client, and the project connection wraps that same workspace, so both share it
 * within one component.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.tracking.Tracker;

import dagger.Module;
import dagger.Provides;

@Module
class VideoActivityModule {

    VideoActivityModule(Activity activity) {
        _Activity = activity;
    }

    private final Activity _Activity;

    @Provides
    @PerActivity
    WorkspaceClient provideWorkspace(VideoSessionClient vs_client) {
        // Scoped per activity, so the activity's workspace field and the project connection
        // receive the same workspace.
        return vs_client.createWorkspace(_Activity);
    }

    @Provides
    Activity provideActivity() {
        return _Activity;
    }

    @Provides
    @PerActivity
    SharedPreferences provideSharedPreferences() {
        // Mode 0 is private to the app.
        return _Activity.getSharedPreferences((String) null, 0);
    }

    @Provides
    @PerActivity
    VideoActivityTracker provideActivityTracker(Tracker parent) {
        // The activity tracker wraps the parent Tracker from the tracker module and forwards to
        // it.
        return new VideoActivityTracker(_Activity, parent);
    }

    @Provides
    @PerActivity
    ProjectConnection provideProjectConnection(WorkspaceClient ws) {
        return new ProjectConnection(ws);
    }

}

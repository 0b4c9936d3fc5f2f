/*
 * Supplies the objects tied to one VideoActivity: a workspace from the session client, a project
 * connection over that workspace, a tracker wrapper, editor info read from the launching intent,
 * and preferences.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.duanqu.qupai.tracking.Tracker;

import dagger.Module;
import dagger.Provides;

@Module
class VideoActivityModule {

    private final VideoActivity _Activity;

    VideoActivityModule(VideoActivity activity) {

        _Activity = activity;
    }
    @Provides @PerActivity
    WorkspaceClient provideWorkspace (VideoSessionClient vs_client) {

        return vs_client.createWorkspace(_Activity);
    }

    /**
     * Unscoped, yet every call returns the one activity held by this module.
     */
    @Provides
    Activity provideActivity () {

        return _Activity;
    }

    @Provides @PerActivity
    SharedPreferences provideSharedPreferences() {

        return _Activity.getSharedPreferences(null, 0);
    }

    /**
     * Reads the intent that is current at the first request; scoping keeps that single reading for
     * the component's lifetime.
     */
    @Provides @PerActivity
    EditorCreateInfo provideEditorInfo() {

        return new EditorCreateInfo(_Activity.getIntent());
    }

    @Provides @PerActivity
    VideoActivityTracker provideActivityTracker (Tracker parent) {

        return new VideoActivityTracker(parent);
    }


    @Provides @PerActivity
    ProjectConnection provideProjectConnection(WorkspaceClient ws) {

        return new ProjectConnection(ws);
    }

}

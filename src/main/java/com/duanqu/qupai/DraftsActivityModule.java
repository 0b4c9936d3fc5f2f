/*
 * Binds the drafts activity itself, a per-activity WorkspaceClient that the session client creates
 * for that activity, and a per-activity ProjectConnection built on that same workspace client.
 */
package com.duanqu.qupai;

import android.app.Activity;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.Module;
import dagger.Provides;

@Module
class DraftsActivityModule {

    DraftsActivityModule(Activity activity) {
        _Activity = activity;
    }

    private final Activity _Activity;

    @Provides
    Activity provideActivity() {
        return _Activity;
    }

    @Provides
    @PerActivity
    WorkspaceClient provideWorkspace(VideoSessionClient vs_client) {
        // The per-activity scope gives one workspace per graph, which is the one DraftsActivity
        // releases in onDestroy.
        return vs_client.createWorkspace(_Activity);
    }

    @Provides
    @PerActivity
    ProjectConnection provideProjectConnection(WorkspaceClient ws) {
        return new ProjectConnection(ws);
    }
}

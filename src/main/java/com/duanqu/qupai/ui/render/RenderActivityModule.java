/*
 * Supplies the activity-bound pieces of the render graph: the activity as Context, the request the
 * activity was started with, and a workspace the VideoSessionClient creates for that activity.
 */
package com.duanqu.qupai.ui.render;

import android.app.Activity;
import android.content.Context;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.Module;
import dagger.Provides;

@Module
public class RenderActivityModule {

    private final Activity           _Activity;
    private final RenderRequest      _Request;

    public RenderActivityModule(Activity activity, RenderRequest request) {

        _Activity = activity;
        _Request = request;
    }

    @PerFragment @Provides
    RenderRequest provideRenderRequest () {

        return _Request;
    }

    @Provides
    Context provideContext() { return _Activity; }

    @PerFragment @Provides
    WorkspaceClient provideWorkspace(VideoSessionClient vs_client){

        return vs_client.createWorkspace(_Activity);
    }


}

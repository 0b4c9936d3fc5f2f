/*
 * Supplies the objects tied to the hosting activity: the activity serves as the Context, its
 * intent is parsed into the render request, and the session client creates a workspace for it.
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
    private final Activity _Activity;
    public RenderActivityModule(Activity act) {
        _Activity = act;
    }

    /**
     * Scoped per fragment, so the intent is read once per component.
     */
    @Provides
    @PerFragment
    RenderRequest provideRenderRequest() {
        return RenderRequestUtil.fromIntent(_Activity.getIntent());
    }

    @Provides
    Context provideContext() {
        return _Activity;
    }

    @Provides
    @PerFragment
    WorkspaceClient provideWorkspace(VideoSessionClient vs_client) {
        return vs_client.createWorkspace(_Activity);
    }


}

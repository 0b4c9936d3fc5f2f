/*
 * Builds the render pipeline objects, each scoped per fragment so that one component shares a
 * single instance of each: a stage host with two bitmap resolvers, a project connection over the
 * workspace, a task manager, and the render session that receives all of them.
 */
package com.duanqu.qupai.ui.render;

import android.content.Context;

import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.stage.android.BitmapGenerator;
import com.duanqu.qupai.stage.android.BitmapLoader;
import com.duanqu.qupai.stage.android.StageHost;

import dagger.Module;
import dagger.Provides;

@Module
public class RenderModule {
    @Provides
    @PerFragment
    public StageHost provideStageHost(
            Context context, AssetResolver asset_resolver
    ) {
        // Resolvers are added in order: first the loader that works from the context, then the
        // generator that works over the asset resolver.
        return new StageHost.Builder()
                .addBitmapResolver(new BitmapLoader(context))
                .addBitmapResolver(new BitmapGenerator(asset_resolver))
                .get();
    }

    @Provides @PerFragment
    ProjectConnection provideProjectConnection(
            WorkspaceClient client
    ) {
        return new ProjectConnection(client);
    }

    @Provides
    @PerFragment
    RenderTaskManager provideRenderTaskManager(
            ProjectClient client, RenderRequest request,
            VideoSessionCreateInfo create_info, StageHost stage_host) {
        // Gets the same stage host instance the render session receives below, since that provider
        // is scoped.
        return new RenderTaskManager(client, request, create_info, stage_host);
    }

    @Provides
    @PerFragment
    RenderSession provideRenderSession(
            WorkspaceClient ws,
            ProjectConnection conn,
            ProjectClient client,
            RenderRequest req,
            RenderTaskManager task_man,
            StageHost stage_host) {

        // The session is handed the task manager together with the stage host and project client
        // it was built from, all as shared scoped instances.
        return new RenderSession(
                ws, conn,
                client, req, task_man, stage_host);
    }

}

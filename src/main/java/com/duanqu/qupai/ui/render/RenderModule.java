/*
 * Builds the render pipeline's objects: a stage host with two bitmap resolvers, a project
 * connection over the workspace, a render task manager, and the RenderSession. The RenderSession
 * ties those together with the project client, the request and the create info. All four methods
 * are marked @PerFragment, so the component makes one of each.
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
    public StageHost provideStageHost(Context context, AssetResolver asset_resolver){

        // Resolvers are registered in this order: first the context-based loader, then the
        // generator backed by the asset resolver.
        return new StageHost.Builder()
                .addBitmapResolver(new BitmapLoader(context))
                .addBitmapResolver(new BitmapGenerator(asset_resolver))
                .get();
    }
    @Provides @PerFragment
    ProjectConnection provideProjectConnection(WorkspaceClient client){

        return new ProjectConnection(client);
    }

    @Provides
    @PerFragment
    RenderTaskManager provideRenderTaskManager() {

        return new RenderTaskManager();
    }

    @Provides
    @PerFragment
    RenderSession provideRenderSession(WorkspaceClient ws,
                                       ProjectConnection conn,
                                       ProjectClient client,
                                       RenderRequest request,
                                       RenderTaskManager task_man,
                                       StageHost stage_host,
                                       VideoSessionCreateInfo create_info){

        // Arguments pass straight through, in the order the RenderSession constructor takes them.
        return new RenderSession(ws, conn, client, request, task_man, stage_host, create_info);
    }

}

/*
 * Supplies the project explorer's dependencies. It builds one ProjectClient per fragment from the
 * connection, asset repository and the scene and sound factory clients, capped at the session's
 * output duration limit, and one FontManager per fragment. The two factory-client bindings hand
 * the concrete implementations out under their interface types.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class ProjectClientModule {

    @Provides
    @PerFragment
    ProjectClient provideProjectClient(ProjectConnection conn, AssetRepository repo,
                                              SceneFactory.Client scene_client, SoundProjectFactory.Client sound_client,
                                              VideoSessionCreateInfo info){
        ProjectClient client = new ProjectClient(conn, repo, scene_client, sound_client);
        // The limit is read from the same session create info that the explorer fragment passes to
        // its timeline adapter, so the client and the timeline share one cap.
        client.setDurationLimit(info.getOutputDurationLimit());
        return client;
    }



    @Provides
    SceneFactory.Client provideSceneFactoryClient(SceneFactoryClientImpl impl){
        return impl;
    }

    @Provides
    SoundProjectFactory.Client provideSoundProjectFactoryClient(SoundProjectFactoryClient impl){
        return impl;
    }

    @Provides
    @PerFragment
    FontManager provideFontManager(Context context){
        return new FontManager(context);
    }
}

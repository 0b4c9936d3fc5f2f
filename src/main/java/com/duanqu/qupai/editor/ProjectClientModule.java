/*
 * Dagger module that builds a per-fragment ProjectClient from the connection, asset repository,
 * scene and sound clients and JSON support. It then applies the duration cap and frame rate from
 * ProjectOptions before returning the client. It also binds SoundProjectFactoryClient as the
 * SoundProjectFactory.Client that provideProjectClient consumes.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;

import dagger.Module;
import dagger.Provides;

@Module
public class ProjectClientModule {
    @Provides
    @PerFragment
    ProjectClient provideProjectClient(
            ProjectConnection conn,
            AssetRepository repo,
            SceneFactory.Client scene_client,
            SoundProjectFactory.Client sound_client,
            ProjectOptions options,
            JSONSupport json){

        ProjectClient client = new ProjectClient(conn, repo, scene_client, sound_client, json);
        // Both values must be set here because newSceneOptions and newSoundOptions read them
        // later.
        client.setDurationLimit(options.durationMax);
        client.setVideoFramerate(options.videoFrameRate);
        return client;
    }

    @Provides @PerFragment
    SoundProjectFactory.Client provideSoundProjectFactoryClient(SoundProjectFactoryClient impl) { return impl; }


}

/*
 * Dagger module that builds the editor's ProjectClient and binds the scene and sound factory
 * client interfaces to their Android implementations. The client is scoped per fragment and takes
 * its duration limit from the session's create info, so every option set it builds carries that
 * limit.
 */
package com.duanqu.qupai.editor;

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
    ProjectClient provideProjectClient(
            ProjectConnection conn,
            AssetRepository repo,
            SceneFactory.Client scene_client,
            SoundProjectFactory.Client sound_client,
            VideoSessionCreateInfo info) {

        final ProjectClient client = new ProjectClient(
                conn,
                repo,
                scene_client,
                sound_client);

        // Replaces the client's default limit of 8 before any options are built from it.
        client.setDurationLimit(info.getOutputDurationLimit());

        return client;
    }

    @Provides
    SceneFactory.Client provideSceneFactoryClient(SceneFactoryClientImpl impl) {
        return impl;
    }

    @Provides
    SoundProjectFactory.Client provideSoundProjectFactoryClient(SoundProjectFactoryClient impl) {
        return impl;
    }

}

/*
 * Builds the object graph for RenderProgressActivity with Dagger providers. The Builder collects
 * the render-activity module, the project-client module and a VideoSessionClient. build() then
 * runs initialize once, which creates each provider from those already made and ends in a scoped
 * ProjectClient. inject() hands that ProjectClient to the activity through a members injector. The
 * asset repository, ObjectMapper and create info come straight from VideoSessionClient on each
 * get().
 */
package com.duanqu.qupai.recorder;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.editor.FontManager;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.editor.ProjectClientModule;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideFontManagerFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideProjectClientFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideSceneFactoryClientFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideSoundProjectFactoryClientFactory;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient_Factory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl_Factory;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerRenderActivityComponent extends RenderActivityComponent {
    private Provider<ProjectConnection> provideProjectConnectionProvider;
    private Provider<AssetRepository> getAssetRepositoryProvider;
    private Provider<Context> provideContextProvider;
    private Provider<ObjectMapper> getObjectMapperProvider;
    private Provider<FontManager> provideFontManagerProvider;
    private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;
    private Provider<SceneFactory.Client> provideSceneFactoryClientProvider;
    private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;
    private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;
    private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
    private Provider<ProjectClient> provideProjectClientProvider;
    private MembersInjector<RenderProgressActivity> renderProgressActivityMembersInjector;

    private DaggerRenderActivityComponent(Builder builder) {
        // The assert only fires when assertions are enabled; build() is the only caller, and it
        // always passes itself.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {

        // Providers are created in dependency order: each create call takes the provider fields
        // assigned above it, so moving an assignment below a use would pass null into that
        // factory.
        this.provideProjectConnectionProvider = RenderActivityModule_ProvideProjectConnectionFactory.create(
                builder.renderActivityModule);

        this.getAssetRepositoryProvider = new Factory<AssetRepository>() {
            // The client is copied from the builder when the factory is made, so later builder
            // changes do not reach it.
            private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

            @Override public AssetRepository get() {
                AssetRepository provided = videoSessionClient.getAssetRepository();
                // A null from the session client is reported here, at get() time, rather than when
                // the graph is built.
                if (provided == null) {
                    throw new NullPointerException("Cannot return null from a non-@Nullable component method");
                }
                return provided;
            }
        };

        this.provideContextProvider = RenderActivityModule_ProvideContextFactory.create(
                builder.renderActivityModule);

        this.getObjectMapperProvider = new Factory<ObjectMapper>() {
            private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

            @Override public ObjectMapper get() {
                ObjectMapper provided = videoSessionClient.getObjectMapper();
                if (provided == null) {
                    throw new NullPointerException("Cannot return null from a non-@Nullable component method");
                }
                return provided;
            }
        };

        // ScopedProvider keeps the first FontManager it creates and returns it on every later
        // get(), so all scene factory clients from this component share one font manager.
        this.provideFontManagerProvider = ScopedProvider.create(ProjectClientModule_ProvideFontManagerFactory
                .create(builder.projectClientModule, provideContextProvider));

        // Not scoped: each get() builds a new SceneFactoryClientImpl from the context, assets,
        // mapper and shared font manager.
        this.sceneFactoryClientImplProvider = SceneFactoryClientImpl_Factory.create(
            provideContextProvider,
            getAssetRepositoryProvider,
            getObjectMapperProvider,
            provideFontManagerProvider);

        this.provideSceneFactoryClientProvider = ProjectClientModule_ProvideSceneFactoryClientFactory
                .create(builder.projectClientModule, sceneFactoryClientImplProvider);

        // Needs only the asset repository and ObjectMapper; each get() makes a new client.
        this.soundProjectFactoryClientProvider = SoundProjectFactoryClient_Factory.create(
            getAssetRepositoryProvider,
            getObjectMapperProvider);

        this.provideSoundProjectFactoryClientProvider = ProjectClientModule_ProvideSoundProjectFactoryClientFactory
                .create(builder.projectClientModule, soundProjectFactoryClientProvider);

        this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>() {
            private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

            @Override public VideoSessionCreateInfo get() {
                VideoSessionCreateInfo provided = videoSessionClient.getCreateInfo();
                if (provided == null) {
                    throw new NullPointerException("Cannot return null from a non-@Nullable component method");
                }
                return provided;
            }
        };

        // Scoped like the font manager, so every injection from this component receives the same
        // ProjectClient, built from the connection, assets, both factory clients and create info.
        this.provideProjectClientProvider = ScopedProvider.create(ProjectClientModule_ProvideProjectClientFactory
                .create(builder.projectClientModule,
                    provideProjectConnectionProvider,
                    getAssetRepositoryProvider,
                    provideSceneFactoryClientProvider,
                    provideSoundProjectFactoryClientProvider,
                    getCreateInfoProvider));

        // noOp() stands for a supertype with nothing to inject; only the ProjectClient provider is
        // used for the activity's own members.
        this.renderProgressActivityMembersInjector = RenderProgressActivity_MembersInjector.create(
                MembersInjectors.noOp(), provideProjectClientProvider);
    }

    @Override
    public void inject(RenderProgressActivity activity) {
        // Each call injects the same scoped ProjectClient, so several activities injected by one
        // component share it.
        renderProgressActivityMembersInjector.injectMembers(activity);
    }

    public static final class Builder {
        private RenderActivityModule renderActivityModule;
        private ProjectClientModule projectClientModule;
        private VideoSessionClient videoSessionClient;

        private Builder() {}

        public RenderActivityComponent build() {
            // renderActivityModule and videoSessionClient are required, while a missing
            // projectClientModule is replaced by a default instance.
            if (renderActivityModule == null) {
                throw new IllegalStateException("renderActivityModule must be set");
            }
            if (projectClientModule == null) {
                this.projectClientModule = new ProjectClientModule();
            }
            if (videoSessionClient == null) {
                throw new IllegalStateException("videoSessionClient must be set");
            }
            return new DaggerRenderActivityComponent(this);
        }

        public Builder renderActivityModule(RenderActivityModule renderActivityModule) {
            // Setters reject null at once with the argument name, so build() only sees a null
            // field when a setter was never called.
            if (renderActivityModule == null) {
                throw new NullPointerException("renderActivityModule");
            }
            this.renderActivityModule = renderActivityModule;
            return this;
        }

        public Builder projectClientModule(ProjectClientModule projectClientModule) {
            if (projectClientModule == null) {
                throw new NullPointerException("projectClientModule");
            }
            this.projectClientModule = projectClientModule;
            return this;
        }

        public Builder videoSessionClient(VideoSessionClient videoSessionClient) {
            if (videoSessionClient == null) {
                throw new NullPointerException("videoSessionClient");
            }
            this.videoSessionClient = videoSessionClient;
            return this;
        }
    }
}

/*
 * Builds the render screen's object graph and injects it into RenderProgressActivity. The Builder
 * collects modules and a VideoSessionClient. build() checks the two required ones and creates
 * defaults for the rest. initialize then wires the providers in dependency order, so each one is
 * created after the providers it reads. Providers wrapped in ScopedProvider give out one instance
 * per component, while the plain factories build anew on each get(). The chain ends in the
 * RenderSession provider, which inject uses to set the activity's _Session.
 */
package com.duanqu.qupai.ui.render;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.editor.ProjectClientModule;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideProjectClientFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideSoundProjectFactoryClientFactory;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient_Factory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClient;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl_Factory;
import com.duanqu.qupai.stage.android.StageHost;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerRenderActivityComponent extends RenderActivityComponent {
  private Provider<VideoSessionClient> videoSessionClientProvider;
  private Provider<WorkspaceClient> provideWorkspaceProvider;
  private Provider<ProjectConnection> provideProjectConnectionProvider;
  private Provider<AssetRepository> getAssetRepositoryProvider;
  private Provider<Context> provideContextProvider;
  private Provider<JSONSupport> getJSONSupportProvider;
  private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;
  private Provider<SceneFactoryClient> provideSceneFactoryClientProvider;
  private Provider<SceneFactory.Client> provideSceneFactoryClient2Provider;
  private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;
  private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private Provider<ProjectClient> provideProjectClientProvider;
  private Provider<RenderRequest> provideRenderRequestProvider;
  private Provider<RenderTaskManager> provideRenderTaskManagerProvider;
  private Provider<AssetResolver> provideAssetResolverProvider;
  private Provider<StageHost> provideStageHostProvider;
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
  private Provider<RenderSession> provideRenderSessionProvider;
  private MembersInjector<RenderProgressActivity> renderProgressActivityMembersInjector;

  private DaggerRenderActivityComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  

    // InstanceFactory returns the builder-supplied client on every get(). The component never
    // creates a VideoSessionClient itself.
    this.videoSessionClientProvider = InstanceFactory.create(builder.videoSessionClient);
    // Scoped, so the workspace is created once per component from the client. The project
    // connection on the next line wraps that same cached workspace.
    this.provideWorkspaceProvider = ScopedProvider.create(RenderActivityModule_ProvideWorkspaceFactory.create(builder.renderActivityModule, videoSessionClientProvider));
    this.provideProjectConnectionProvider = ScopedProvider.create(RenderModule_ProvideProjectConnectionFactory.create(builder.renderModule, provideWorkspaceProvider));
    // This factory and the three similar anonymous factories below forward to a VideoSessionClient
    // getter on each get() without caching. They reject a null result with NullPointerException.
    this.getAssetRepositoryProvider = new Factory<AssetRepository>(){
      // The client is read from the builder when this factory is constructed, so later builder
      // calls do not change it.
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

      @Override
      public AssetRepository get() {  
        AssetRepository __result = videoSessionClient.getAssetRepository();
        if (__result == null) {  
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return __result;
      }
    };
    // Not scoped: each get() goes back to the module, which returns the activity it holds.
    this.provideContextProvider = RenderActivityModule_ProvideContextFactory.create(builder.renderActivityModule);
    this.getJSONSupportProvider = new Factory<JSONSupport>(){
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

      @Override
      public JSONSupport get() {  
        JSONSupport __result = videoSessionClient.getJSONSupport();
        if (__result == null) {  
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return __result;
      }
    };
    // Unscoped, so every get() builds a new SceneFactoryClientImpl, and the no-op injector adds no
    // field injection. The scoped provider on the next line caches its first result.
    this.sceneFactoryClientImplProvider = SceneFactoryClientImpl_Factory.create(MembersInjectors.<SceneFactoryClientImpl>noOp(), provideContextProvider, getAssetRepositoryProvider, getJSONSupportProvider);
    this.provideSceneFactoryClientProvider = ScopedProvider.create(RenderProjectClientModule_ProvideSceneFactoryClientFactory.create(builder.renderProjectClientModule, sceneFactoryClientImplProvider));
    this.provideSceneFactoryClient2Provider = ScopedProvider.create(RenderProjectClientModule_ProvideSceneFactoryClient2Factory.create(builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    this.soundProjectFactoryClientProvider = SoundProjectFactoryClient_Factory.create(getAssetRepositoryProvider);
    this.provideSoundProjectFactoryClientProvider = ScopedProvider.create(ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(builder.projectClientModule, soundProjectFactoryClientProvider));
    this.getProjectOptionsProvider = new Factory<ProjectOptions>(){
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

      @Override
      public ProjectOptions get() {  
        ProjectOptions __result = videoSessionClient.getProjectOptions();
        if (__result == null) {  
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return __result;
      }
    };
    // The project client reads six providers defined above. It must come after all of them, or the
    // factory would receive a null field as a provider.
    this.provideProjectClientProvider = ScopedProvider.create(ProjectClientModule_ProvideProjectClientFactory.create(builder.projectClientModule, provideProjectConnectionProvider, getAssetRepositoryProvider, provideSceneFactoryClient2Provider, provideSoundProjectFactoryClientProvider, getProjectOptionsProvider, getJSONSupportProvider));
    // Scoped, but the module returns its single stored request anyway, so every get() yields that
    // request.
    this.provideRenderRequestProvider = ScopedProvider.create(RenderActivityModule_ProvideRenderRequestFactory.create(builder.renderActivityModule));
    this.provideRenderTaskManagerProvider = ScopedProvider.create(RenderModule_ProvideRenderTaskManagerFactory.create(builder.renderModule));
    // The asset resolver is built from the scoped scene factory client and then feeds the stage
    // host on the next line.
    this.provideAssetResolverProvider = ScopedProvider.create(RenderProjectClientModule_ProvideAssetResolverFactory.create(builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    this.provideStageHostProvider = ScopedProvider.create(RenderModule_ProvideStageHostFactory.create(builder.renderModule, provideContextProvider, provideAssetResolverProvider));
    this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>(){
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

      @Override
      public VideoSessionCreateInfo get() {  
        VideoSessionCreateInfo __result = videoSessionClient.getCreateInfo();
        if (__result == null) {  
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return __result;
      }
    };
    // Last in the chain. The session factory pulls the workspace, connection, project client,
    // request, task manager, stage host and create info. Scoping keeps one RenderSession per
    // component.
    this.provideRenderSessionProvider = ScopedProvider.create(RenderModule_ProvideRenderSessionFactory.create(builder.renderModule, provideWorkspaceProvider, provideProjectConnectionProvider, provideProjectClientProvider, provideRenderRequestProvider, provideRenderTaskManagerProvider, provideStageHostProvider, getCreateInfoProvider));
    // The Activity supertype gets a no-op injector, and only the scoped session provider is passed
    // on.
    this.renderProgressActivityMembersInjector = RenderProgressActivity_MembersInjector.create(MembersInjectors.noOp(), provideRenderSessionProvider);
  }

  @Override
  public void inject(RenderProgressActivity activity) {  
    // Delegates to the members injector built in initialize.
    renderProgressActivityMembersInjector.injectMembers(activity);
  }

  /**
   * Collects the modules and the session client. Each setter rejects null at once.
   */
  public static final class Builder {
    private RenderActivityModule renderActivityModule;
    private ProjectClientModule projectClientModule;
    private RenderModule renderModule;
    private RenderProjectClientModule renderProjectClientModule;
    private VideoSessionClient videoSessionClient;
  
    private Builder() {  
    }
  
    /**
     * renderActivityModule and videoSessionClient have no defaults because they carry the
     * activity, the request and the session state. If either is missing, build() throws
     * IllegalStateException.
     */
    public RenderActivityComponent build() {  
      if (renderActivityModule == null) {  
        throw new IllegalStateException("renderActivityModule must be set");
      }
      if (projectClientModule == null) {  
        // A default module is created only when none was supplied; the same happens for the next
        // two modules.
        this.projectClientModule = new ProjectClientModule();
      }
      if (renderModule == null) {  
        this.renderModule = new RenderModule();
      }
      if (renderProjectClientModule == null) {  
        this.renderProjectClientModule = new RenderProjectClientModule();
      }
      if (videoSessionClient == null) {  
        throw new IllegalStateException("videoSessionClient must be set");
      }
      // The component reads the builder's fields only while it is being constructed.
      return new DaggerRenderActivityComponent(this);
    }
  
    public Builder renderActivityModule(RenderActivityModule renderActivityModule) {  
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
  
    public Builder renderModule(RenderModule renderModule) {  
      if (renderModule == null) {  
        throw new NullPointerException("renderModule");
      }
      this.renderModule = renderModule;
      return this;
    }
  
    public Builder renderProjectClientModule(RenderProjectClientModule renderProjectClientModule) {  
      if (renderProjectClientModule == null) {  
        throw new NullPointerException("renderProjectClientModule");
      }
      this.renderProjectClientModule = renderProjectClientModule;
      return this;
    }
  
    /**
     * Required. This one client backs the workspace, the asset repository, JSON support, project
     * options and create info.
     */
    public Builder videoSessionClient(VideoSessionClient videoSessionClient) {  
      if (videoSessionClient == null) {  
        throw new NullPointerException("videoSessionClient");
      }
      this.videoSessionClient = videoSessionClient;
      return this;
    }
  }
}

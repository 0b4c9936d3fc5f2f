/*
 * Wires the render screen's object graph. The builder collects the modules and the video session
 * client, then initialize builds a chain of providers, each wrapping the providers it depends on,
 * and inject uses the last one to fill a RenderProgressActivity. Providers wrapped in
 * ScopedProvider hand out one shared instance for the life of this component, while the others
 * create or fetch a value on each call. Objects are made only when a provider's get runs, so
 * nothing is built until inject asks for the render session and it pulls its dependencies through
 * the chain.
 */
package com.duanqu.qupai.ui.render;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.editor.ProjectClientModule;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideProjectClientFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideSoundProjectFactoryClientFactory;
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
  /**
   * One provider per type, assigned in initialize in the order their dependencies require.
   */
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
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
  private Provider<ProjectClient> provideProjectClientProvider;
  private Provider<RenderRequest> provideRenderRequestProvider;
  private Provider<AssetResolver> provideAssetResolverProvider;
  private Provider<StageHost> provideStageHostProvider;
  private Provider<RenderTaskManager> provideRenderTaskManagerProvider;
  private Provider<RenderSession> provideRenderSessionProvider;
  private MembersInjector<RenderProgressActivity> renderProgressActivityMembersInjector;

  private DaggerRenderActivityComponent(Builder builder) {  
    assert builder != null;
    // All providers are set here, before any inject call can use them.
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Assignments must follow dependency order: each provider is created from fields already set
   * above it, so moving a line below a provider that uses it would hand that factory a null
   * provider.
   */
  private void initialize(final Builder builder) {  
    // Wraps the supplied client so it can go where a Provider is needed; every get returns that
    // same object.
    this.videoSessionClientProvider = InstanceFactory.create(builder.videoSessionClient);
    // Scoped, so the workspace is created once from the session client and then shared by the
    // project connection and the render session.
    this.provideWorkspaceProvider = ScopedProvider.create(RenderActivityModule_ProvideWorkspaceFactory.create(builder.renderActivityModule, videoSessionClientProvider));
    this.provideProjectConnectionProvider = ScopedProvider.create(RenderModule_ProvideProjectConnectionFactory.create(builder.renderModule, provideWorkspaceProvider));
    // Unscoped, so each get asks the session client again; a null answer becomes a
    // NullPointerException instead of being passed on. The JSONSupport and create-info factories
    // below work the same way.
    this.getAssetRepositoryProvider = new Factory<AssetRepository>(){
  // Copied from the builder when initialize runs, so this factory keeps that client even if the
  // builder is changed later.
  private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

  @Override
  public AssetRepository get() {    
    AssetRepository provided = videoSessionClient.getAssetRepository();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable component method");
    }
    return provided;
  }
};
    // Unscoped; each get returns the activity held by the module.
    this.provideContextProvider = RenderActivityModule_ProvideContextFactory.create(builder.renderActivityModule);
    this.getJSONSupportProvider = new Factory<JSONSupport>(){
  private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

  @Override
  public JSONSupport get() {    
    JSONSupport provided = videoSessionClient.getJSONSupport();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable component method");
    }
    return provided;
  }
};
    // Unscoped, but only the scoped provider on the next line calls it, so one
    // SceneFactoryClientImpl is made per component; the no-op injector means no fields are
    // injected into it.
    this.sceneFactoryClientImplProvider = SceneFactoryClientImpl_Factory.create(MembersInjectors.<SceneFactoryClientImpl>noOp(), provideContextProvider, getAssetRepositoryProvider, getJSONSupportProvider);
    this.provideSceneFactoryClientProvider = ScopedProvider.create(RenderProjectClientModule_ProvideSceneFactoryClientFactory.create(builder.renderProjectClientModule, sceneFactoryClientImplProvider));
    // Built from the scoped SceneFactoryClient rather than from a fresh implementation, so both
    // client types come from the same instance.
    this.provideSceneFactoryClient2Provider = ScopedProvider.create(RenderProjectClientModule_ProvideSceneFactoryClient2Factory.create(builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    this.soundProjectFactoryClientProvider = SoundProjectFactoryClient_Factory.create(getAssetRepositoryProvider);
    // As with the scene client, the unscoped factory above is called only through this scoped
    // provider.
    this.provideSoundProjectFactoryClientProvider = ScopedProvider.create(ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(builder.projectClientModule, soundProjectFactoryClientProvider));
    this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>(){
  private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

  @Override
  public VideoSessionCreateInfo get() {    
    VideoSessionCreateInfo provided = videoSessionClient.getCreateInfo();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable component method");
    }
    return provided;
  }
};
    // The project client draws on six providers and is scoped, so the task manager and render
    // session below receive the same instance.
    this.provideProjectClientProvider = ScopedProvider.create(ProjectClientModule_ProvideProjectClientFactory.create(builder.projectClientModule, provideProjectConnectionProvider, getAssetRepositoryProvider, provideSceneFactoryClient2Provider, provideSoundProjectFactoryClientProvider, getCreateInfoProvider, getJSONSupportProvider));
    // Scoped, so the activity's intent is parsed into a request once per component.
    this.provideRenderRequestProvider = ScopedProvider.create(RenderActivityModule_ProvideRenderRequestFactory.create(builder.renderActivityModule));
    // Uses the same scoped scene factory client that feeds the project client.
    this.provideAssetResolverProvider = ScopedProvider.create(RenderProjectClientModule_ProvideAssetResolverFactory.create(builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    this.provideStageHostProvider = ScopedProvider.create(RenderModule_ProvideStageHostFactory.create(builder.renderModule, provideContextProvider, provideAssetResolverProvider));
    this.provideRenderTaskManagerProvider = ScopedProvider.create(RenderModule_ProvideRenderTaskManagerFactory.create(builder.renderModule, provideProjectClientProvider, provideRenderRequestProvider, getCreateInfoProvider, provideStageHostProvider));
    // The render session is the root of the graph: requesting it builds the workspace, connection,
    // project client, request, task manager and stage host it needs.
    this.provideRenderSessionProvider = ScopedProvider.create(RenderModule_ProvideRenderSessionFactory.create(builder.renderModule, provideWorkspaceProvider, provideProjectConnectionProvider, provideProjectClientProvider, provideRenderRequestProvider, provideRenderTaskManagerProvider, provideStageHostProvider));
    // Only the render session is injected into the activity; the no-op injector means nothing is
    // injected for its superclass first.
    this.renderProgressActivityMembersInjector = RenderProgressActivity_MembersInjector.create(MembersInjectors.<RenderProgressActivity>noOp(), provideRenderSessionProvider);
  }

  @Override
  public void inject(RenderProgressActivity activity) {  
    // Because the session provider is scoped, repeated injections through this component receive
    // the same RenderSession.
    renderProgressActivityMembersInjector.injectMembers(activity);
  }

  /**
   * renderActivityModule and videoSessionClient are required; the other three modules fall back to
   * new default instances when unset.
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
     * Throws IllegalStateException if either required value is missing; the defaults are written
     * into this builder, so building again from it reuses them.
     */
    public RenderActivityComponent build() {  
      if (renderActivityModule == null) {
        throw new IllegalStateException("renderActivityModule must be set");
      }
      if (projectClientModule == null) {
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
      return new DaggerRenderActivityComponent(this);
    }

    /**
     * Each setter rejects null at once, and calling it again replaces the earlier value.
     */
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

    public Builder videoSessionClient(VideoSessionClient videoSessionClient) {  
      if (videoSessionClient == null) {
        throw new NullPointerException("videoSessionClient");
      }
      this.videoSessionClient = videoSessionClient;
      return this;
    }
  }
}

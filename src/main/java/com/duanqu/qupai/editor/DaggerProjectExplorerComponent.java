/*
 * Builds the object graph for ProjectExplorerFragment: the Builder's modules and a
 * VideoSessionClient become providers that fill the fragment's player control and project client.
 * Options, asset repository and JSON support are fetched from the VideoSessionClient on each
 * request. The context and project connection come from ProjectExplorerModule. The scene client,
 * asset resolver, player control, sound client and project client are wrapped in ScopedProvider,
 * so one component creates each of them once.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient_Factory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClient;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl_Factory;
import com.duanqu.qupai.ui.render.RenderProjectClientModule;
import com.duanqu.qupai.ui.render.RenderProjectClientModule_ProvideAssetResolverFactory;
import com.duanqu.qupai.ui.render.RenderProjectClientModule_ProvideSceneFactoryClient2Factory;
import com.duanqu.qupai.ui.render.RenderProjectClientModule_ProvideSceneFactoryClientFactory;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerProjectExplorerComponent extends ProjectExplorerComponent{
  /**
   * Every field is assigned once, in initialize, and kept for the component's life.
   */
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private Provider<Context> provideContextProvider;
  private Provider<AssetRepository> getAssetRepositoryProvider;
  private Provider<JSONSupport> getJSONSupportProvider;
  private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;
  private Provider<SceneFactoryClient> provideSceneFactoryClientProvider;
  private Provider<AssetResolver> provideAssetResolverProvider;
  private Provider<ProjectPlayerControl> provideProjectPlayerControlProvider;
  /**
   * Comes from ProjectExplorerModule and is not wrapped in ScopedProvider, whereas the editor
   * takes its connection from the parent component.
   */
  private Provider<ProjectConnection> provideProjectConnectionProvider;
  private Provider<SceneFactory.Client> provideSceneFactoryClient2Provider;
  private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;
  private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;
  private Provider<ProjectClient> provideProjectClientProvider;
  private MembersInjector<ProjectExplorerFragment> projectExplorerFragmentMembersInjector;

  /**
   * build() is the only caller and always passes its own Builder; the assert runs only when
   * assertions are enabled.
   */
  private DaggerProjectExplorerComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Each create call receives the current value of the fields it names, so every provider is
   * assigned before a later call takes it. For example, the asset resolver is created after the
   * scene client and before the player control.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.getProjectOptionsProvider =
        new Factory<ProjectOptions>() {
          // Captured from the Builder when this Factory is made inside initialize, so later
          // Builder changes do not affect this component.
          private final VideoSessionClient videoSessionClient = builder.videoSessionClient;
      
          @Override
          public ProjectOptions get() {
            // Delegates on every get with no caching; a null result becomes NullPointerException
            // instead of reaching a dependent.
            ProjectOptions provided = videoSessionClient.getProjectOptions();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    this.provideContextProvider =
        ProjectExplorerModule_ProvideContextFactory.create(builder.projectExplorerModule);
    this.getAssetRepositoryProvider =
        new Factory<AssetRepository>() {
          // Same delegate-and-null-check pattern, for the asset repository used by the scene,
          // sound and project clients.
          private final VideoSessionClient videoSessionClient = builder.videoSessionClient;
      
          @Override
          public AssetRepository get() {
            AssetRepository provided = videoSessionClient.getAssetRepository();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    this.getJSONSupportProvider =
        new Factory<JSONSupport>() {
          private final VideoSessionClient videoSessionClient = builder.videoSessionClient;
      
          @Override
          public JSONSupport get() {
            JSONSupport provided = videoSessionClient.getJSONSupport();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    // No fields are injected into the impl; it takes the module's context and the session's asset
    // repository and JSON support.
    this.sceneFactoryClientImplProvider =
        SceneFactoryClientImpl_Factory.create(
            MembersInjectors.<SceneFactoryClientImpl>noOp(),
            provideContextProvider,
            getAssetRepositoryProvider,
            getJSONSupportProvider);
    // Cached, so the asset resolver and SceneFactory.Client adapter below both wrap one scene
    // client.
    this.provideSceneFactoryClientProvider =
        ScopedProvider.create(
            RenderProjectClientModule_ProvideSceneFactoryClientFactory.create(
                builder.renderProjectClientModule, sceneFactoryClientImplProvider));
    this.provideAssetResolverProvider =
        ScopedProvider.create(
            RenderProjectClientModule_ProvideAssetResolverFactory.create(
                builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    // Depends on the context and the cached asset resolver; scoped, so repeated injections share
    // one player control.
    this.provideProjectPlayerControlProvider =
        ScopedProvider.create(
            ProjectPlayerModule_ProvideProjectPlayerControlFactory.create(
                builder.projectPlayerModule, provideContextProvider, provideAssetResolverProvider));
    this.provideProjectConnectionProvider =
        ProjectExplorerModule_ProvideProjectConnectionFactory.create(
            builder.projectExplorerModule);
    // Created after the shared scene client it adapts; the order relative to the player chain does
    // not matter because neither reads the other.
    this.provideSceneFactoryClient2Provider =
        ScopedProvider.create(
            RenderProjectClientModule_ProvideSceneFactoryClient2Factory.create(
                builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    this.soundProjectFactoryClientProvider =
        SoundProjectFactoryClient_Factory.create(getAssetRepositoryProvider);
    // Scoped, so the project client gets a single sound project factory client per component.
    this.provideSoundProjectFactoryClientProvider =
        ScopedProvider.create(
            ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(
                builder.projectClientModule, soundProjectFactoryClientProvider));
    // One ProjectClient per component. It combines the module's connection with the session's
    // options, asset repository and JSON support and with the scoped scene and sound clients.
    this.provideProjectClientProvider =
        ScopedProvider.create(
            ProjectClientModule_ProvideProjectClientFactory.create(
                builder.projectClientModule,
                provideProjectConnectionProvider,
                getAssetRepositoryProvider,
                provideSceneFactoryClient2Provider,
                provideSoundProjectFactoryClientProvider,
                getProjectOptionsProvider,
                getJSONSupportProvider));
    // The noOp argument means nothing is injected for the superclass; the two providers fill the
    // fragment's player control and project client.
    this.projectExplorerFragmentMembersInjector =
        ProjectExplorerFragment_MembersInjector.create(
            MembersInjectors.noOp(),
            provideProjectPlayerControlProvider,
            provideProjectClientProvider);
  }

  /**
   * Delegates to the VideoSessionClient on every call, so the result is not cached and a null
   * result throws NullPointerException.
   */
  @Override
  public ProjectOptions getProjectOptions() {
    return getProjectOptionsProvider.get();
  }

  /**
   * Must run before the fragment reads its injected fields; fragments injected by one component
   * share the same player control and project client.
   */
  @Override
  public void inject(ProjectExplorerFragment fragment) {
    projectExplorerFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * Holds modules and the session client until build; each setter rejects null at once and returns
   * this for chaining.
   */
  public static final class Builder {
    private ProjectClientModule projectClientModule;
    private ProjectPlayerModule projectPlayerModule;
    private ProjectExplorerModule projectExplorerModule;
    private RenderProjectClientModule renderProjectClientModule;
    private VideoSessionClient videoSessionClient;
  
    private Builder() {}
  
    /**
     * projectExplorerModule and videoSessionClient are required, while the other modules fall back
     * to no-argument instances. projectExplorerModule is checked after the first two defaults are
     * stored, so a failed build still leaves them on the Builder.
     */
    public ProjectExplorerComponent build() {
      if (projectClientModule == null) {
        this.projectClientModule = new ProjectClientModule();
      }
      if (projectPlayerModule == null) {
        this.projectPlayerModule = new ProjectPlayerModule();
      }
      if (projectExplorerModule == null) {
        throw new IllegalStateException("projectExplorerModule must be set");
      }
      if (renderProjectClientModule == null) {
        this.renderProjectClientModule = new RenderProjectClientModule();
      }
      if (videoSessionClient == null) {
        throw new IllegalStateException("videoSessionClient must be set");
      }
      return new DaggerProjectExplorerComponent(this);
    }
  
    public Builder projectClientModule(ProjectClientModule projectClientModule) {
      if (projectClientModule == null) {
        throw new NullPointerException("projectClientModule");
      }
      this.projectClientModule = projectClientModule;
      return this;
    }
  
    public Builder projectPlayerModule(ProjectPlayerModule projectPlayerModule) {
      if (projectPlayerModule == null) {
        throw new NullPointerException("projectPlayerModule");
      }
      this.projectPlayerModule = projectPlayerModule;
      return this;
    }
  
    public Builder projectExplorerModule(ProjectExplorerModule projectExplorerModule) {
      if (projectExplorerModule == null) {
        throw new NullPointerException("projectExplorerModule");
      }
      this.projectExplorerModule = projectExplorerModule;
      return this;
    }
  
    public Builder renderProjectClientModule(
        RenderProjectClientModule renderProjectClientModule) {
      if (renderProjectClientModule == null) {
        throw new NullPointerException("renderProjectClientModule");
      }
      this.renderProjectClientModule = renderProjectClientModule;
      return this;
    }
  
    /**
     * The session client is the source of options, asset repository and JSON support for every
     * component this Builder makes.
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

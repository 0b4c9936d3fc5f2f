/*
 * Builds the dependency graph for the dubbing screen. Each Provider field is wired once in
 * initialize, from modules held by the Builder and from bridge factories that read objects from
 * the parent VideoActivityComponent. Providers wrapped in ScopedProvider create their object on
 * the first get and return that same instance afterwards. So the DubbingSession and player control
 * the fragment receives through inject are the ones getBindingFactory later hands on. Unwrapped
 * providers build or fetch a value on every get. Use builder(), set dubbingModule and
 * videoActivityComponent, then build(); inject and the getters only delegate to the fields.
 */
package com.duanqu.qupai.editor.dubbing;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.editor.ProjectClientModule;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideProjectClientFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideSoundProjectFactoryClientFactory;
import com.duanqu.qupai.editor.ProjectPlayerModule;
import com.duanqu.qupai.editor.ProjectPlayerModule_ProvideProjectPlayerControlFactory;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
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
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.ui.render.RenderProjectClientModule;
import com.duanqu.qupai.ui.render.RenderProjectClientModule_ProvideAssetResolverFactory;
import com.duanqu.qupai.ui.render.RenderProjectClientModule_ProvideSceneFactoryClient2Factory;
import com.duanqu.qupai.ui.render.RenderProjectClientModule_ProvideSceneFactoryClientFactory;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerDubbingComponent extends DubbingComponent {
  /**
   * Fields are assigned only in initialize; each factory captures the provider references passed
   * to it at creation time.
   */
  private Provider<Context> provideContextProvider;
  private Provider<AssetRepository> getAssetRepoProvider;
  private Provider<JSONSupport> getJSONSupportProvider;
  private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;
  private Provider<SceneFactoryClient> provideSceneFactoryClientProvider;
  private Provider<AssetResolver> provideAssetResolverProvider;
  private Provider<ProjectPlayerControl> provideProjectPlayerControlProvider;
  private Provider<DubbingSessionClient> provideSessionClientProvider;
  private Provider<ProjectConnection> getProjectConnectionProvider;
  private Provider<SceneFactory.Client> provideSceneFactoryClient2Provider;
  private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;
  private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private Provider<ProjectClient> provideProjectClientProvider;
  private Provider<DubbingSession> dubbingSessionProvider;
  private MembersInjector<DubbingFragment> dubbingFragmentMembersInjector;
  private Provider<Activity> provideActivityProvider;
  private Provider<Tracker> getTrackerProvider;
  private Provider<DubbingBindingFactory> dubbingBindingFactoryProvider;
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;

  /**
   * The assert only runs with assertions enabled; build() is the only caller and always passes its
   * own non-null Builder.
   */
  private DaggerDubbingComponent(Builder builder) {    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order matters: a provider must already be assigned before it is passed to a later
   * factory, or the factory would capture null.
   */
  private void initialize(final Builder builder) {
    // Unscoped: every get asks the module again, which returns the fragment's current activity.
    this.provideContextProvider = DubbingModule_ProvideContextFactory.create(builder.dubbingModule);
    // Bridge to the parent component: each get calls the parent method anew, with no caching, and
    // a null result is turned into a NullPointerException instead of being injected. The other
    // bridges below follow the same pattern.
    this.getAssetRepoProvider = new Factory<AssetRepository>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override
      public AssetRepository get() {
        AssetRepository provided = videoActivityComponent.getAssetRepo();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.getJSONSupportProvider = new Factory<JSONSupport>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override
      public JSONSupport get() {
        JSONSupport provided = videoActivityComponent.getJSONSupport();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // The noOp members injector means no field injection runs on the new SceneFactoryClientImpl;
    // it is only constructed from context, asset repository and JSON support. This provider is
    // unscoped, but it is only consumed through the scoped provider below, so the impl is built
    // once.
    this.sceneFactoryClientImplProvider = SceneFactoryClientImpl_Factory.create(MembersInjectors.<SceneFactoryClientImpl>noOp(), provideContextProvider, getAssetRepoProvider, getJSONSupportProvider);
    // Cached once; the AssetResolver (next line) and the SceneFactory.Client below both derive
    // from this same cached client.
    this.provideSceneFactoryClientProvider = ScopedProvider.create(RenderProjectClientModule_ProvideSceneFactoryClientFactory.create(builder.renderProjectClientModule, sceneFactoryClientImplProvider));
    this.provideAssetResolverProvider = ScopedProvider.create(RenderProjectClientModule_ProvideAssetResolverFactory.create(builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    // Scoped, so the fragment's _Player field and the DubbingSession receive the same player
    // control instance.
    this.provideProjectPlayerControlProvider = ScopedProvider.create(ProjectPlayerModule_ProvideProjectPlayerControlFactory.create(builder.projectPlayerModule, provideContextProvider, provideAssetResolverProvider));
    // Scoped here to match the @PerFragment on the module method, so one session client exists per
    // component.
    this.provideSessionClientProvider = ScopedProvider.create(DubbingModule_ProvideSessionClientFactory.create(builder.dubbingModule));
    this.getProjectConnectionProvider = new Factory<ProjectConnection>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override
      public ProjectConnection get() {
        ProjectConnection provided = videoActivityComponent.getProjectConnection();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.provideSceneFactoryClient2Provider = ScopedProvider.create(RenderProjectClientModule_ProvideSceneFactoryClient2Factory.create(builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    // Unscoped, and only read through the scoped wrapper on the next line, so one
    // SoundProjectFactoryClient is effectively kept.
    this.soundProjectFactoryClientProvider = SoundProjectFactoryClient_Factory.create(getAssetRepoProvider);
    this.provideSoundProjectFactoryClientProvider = ScopedProvider.create(ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(builder.projectClientModule, soundProjectFactoryClientProvider));
    this.getProjectOptionsProvider = new Factory<ProjectOptions>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override
      public ProjectOptions get() {
        ProjectOptions provided = videoActivityComponent.getProjectOptions();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // The project client needs six inputs. The connection, repository, options and JSON support
    // come from the parent component; the scene and sound factory clients come from the scoped
    // providers above. It is cached after the first get.
    this.provideProjectClientProvider = ScopedProvider.create(ProjectClientModule_ProvideProjectClientFactory.create(builder.projectClientModule, getProjectConnectionProvider, getAssetRepoProvider, provideSceneFactoryClient2Provider, provideSoundProjectFactoryClientProvider, getProjectOptionsProvider, getJSONSupportProvider));
    // Scoped, so the DubbingSession injected into the fragment is the same one later given to each
    // DubbingBinding.
    this.dubbingSessionProvider = ScopedProvider.create(DubbingSession_Factory.create(provideSessionClientProvider, provideProjectClientProvider, provideProjectPlayerControlProvider));
    // The noOp supertype injector means no Fragment-level fields are injected; only _Player and
    // _Session are set.
    this.dubbingFragmentMembersInjector = DubbingFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideProjectPlayerControlProvider, dubbingSessionProvider);
    this.provideActivityProvider = DubbingModule_ProvideActivityFactory.create(builder.dubbingModule);
    this.getTrackerProvider = new Factory<Tracker>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override
      public Tracker get() {
        Tracker provided = videoActivityComponent.getTracker();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // Unscoped: each getBindingFactory call returns a new factory, but every factory receives the
    // single cached DubbingSession.
    this.dubbingBindingFactoryProvider = DubbingBindingFactory_Factory.create(dubbingSessionProvider, provideActivityProvider, getTrackerProvider);
    this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override
      public VideoSessionCreateInfo get() {
        VideoSessionCreateInfo provided = videoActivityComponent.getCreateInfo();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
  }

  @Override
  public void inject(DubbingFragment fragment) {
    dubbingFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public DubbingBindingFactory getBindingFactory() {
    return dubbingBindingFactoryProvider.get();
  }

  @Override
  public VideoSessionCreateInfo getCreateInfo() {
    // Fetched from the parent component on each call; throws NullPointerException if the parent
    // returns null.
    return getCreateInfoProvider.get();
  }

  /**
   * Two parts are required: dubbingModule, which carries the fragment, and videoActivityComponent,
   * the parent graph. The other three modules are optional.
   */
  public static final class Builder {
    private DubbingModule dubbingModule;
    private ProjectClientModule projectClientModule;
    private ProjectPlayerModule projectPlayerModule;
    private RenderProjectClientModule renderProjectClientModule;
    private VideoActivityComponent videoActivityComponent;

    private Builder() {
    }

    /**
     * Example: builder().videoActivityComponent(c).build() throws IllegalStateException for the
     * missing dubbingModule. Setting both required parts fills in the three other modules with
     * no-arg instances.
     */
    public DubbingComponent build() {
      if (dubbingModule == null) {
        throw new IllegalStateException("dubbingModule must be set");
      }
      if (projectClientModule == null) {
        this.projectClientModule = new ProjectClientModule();
      }
      if (projectPlayerModule == null) {
        this.projectPlayerModule = new ProjectPlayerModule();
      }
      if (renderProjectClientModule == null) {
        this.renderProjectClientModule = new RenderProjectClientModule();
      }
      if (videoActivityComponent == null) {
        throw new IllegalStateException("videoActivityComponent must be set");
      }
      return new DaggerDubbingComponent(this);
    }

    /**
     * Each setter rejects null at once with a NullPointerException naming the argument; a later
     * call replaces an earlier value.
     */
    public Builder dubbingModule(DubbingModule dubbingModule) {
      if (dubbingModule == null) {
        throw new NullPointerException("dubbingModule");
      }
      this.dubbingModule = dubbingModule;
      return this;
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

    public Builder renderProjectClientModule(RenderProjectClientModule renderProjectClientModule) {
      if (renderProjectClientModule == null) {
        throw new NullPointerException("renderProjectClientModule");
      }
      this.renderProjectClientModule = renderProjectClientModule;
      return this;
    }

    public Builder videoActivityComponent(VideoActivityComponent videoActivityComponent) {
      if (videoActivityComponent == null) {
        throw new NullPointerException("videoActivityComponent");
      }
      this.videoActivityComponent = videoActivityComponent;
      return this;
    }
  }
}

/*
 * Builds the object graph for the editor screens. The Builder's modules and the parent
 * VideoActivityComponent become a chain of Dagger providers. Those providers then fill the
 * injected fields of the fragments and chooser mediators passed to the inject methods.
 * EditorSession, ProjectClient, ProjectPlayerControl, the asset store client and the other
 * ScopedProvider-wrapped objects are created once per component, and the same instance goes to
 * every injected object. Values owned by the parent component are instead fetched from it on every
 * request.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.content.Context;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.asset.DownloadManager;
import com.duanqu.qupai.engine.session.PageNavigator;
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

public final class DaggerEditorComponent extends EditorComponent{
  /**
   * Every provider and injector field is assigned once, in initialize, before the constructor
   * returns, and none is reassigned later.
   */
  private Provider<ProjectConnection> getProjectConnectionProvider;
  private Provider<AssetRepository> getAssetRepoProvider;
  private Provider<Context> provideContextProvider;
  private Provider<JSONSupport> getJSONSupportProvider;
  /**
   * Not scoped itself; its only reader here is the scoped provideSceneFactoryClientProvider.
   */
  private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;
  /**
   * The single scene factory client of this component: provideSceneFactoryClient2Provider and
   * provideAssetResolverProvider are both built from it, so the project client and the player's
   * asset resolver share one instance.
   */
  private Provider<SceneFactoryClient> provideSceneFactoryClientProvider;
  private Provider<SceneFactory.Client> provideSceneFactoryClient2Provider;
  private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;
  private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private Provider<ProjectClient> provideProjectClientProvider;
  private Provider<AssetRepositoryClient> provideAssetStoreClientProvider;
  private Provider<Fragment> provideFragmentProvider;
  private Provider<AssetResolver> provideAssetResolverProvider;
  private Provider<ProjectPlayerControl> provideProjectPlayerControlProvider;
  private Provider<PageNavigator> getPageNavigatorProvider;
  private Provider<EditorSession> editorSessionProvider;
  private Provider<Tracker> getTrackerProvider;
  private Provider<EditorTracker> editorTrackerProvider;
  /**
   * Each injector holds the providers its target type needs, so injectors are created after all
   * the providers they take.
   */
  private MembersInjector<PhotoEditFragment> photoEditFragmentMembersInjector;
  private MembersInjector<VideoEditFragment2> videoEditFragment2MembersInjector;
  private MembersInjector<EffectDownloadButtonMediator> effectDownloadButtonMediatorMembersInjector;
  private MembersInjector<AudioMixChooserMediator2> audioMixChooserMediator2MembersInjector;
  private MembersInjector<CaptionChooserMediator> captionChooserMediatorMembersInjector;
  private MembersInjector<DIYOverlayChooserMediator2> dIYOverlayChooserMediator2MembersInjector;
  private MembersInjector<MVChooserMediator2> mVChooserMediator2MembersInjector;
  /**
   * These two are read only by getCreateInfo and getDownloader, never by an injector.
   */
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
  private Provider<DownloadManager> provideDownloadManagerProvider;

  private DaggerEditorComponent(Builder builder) {  
    // Checked only when assertions are enabled; build() is the only caller and always passes its
    // own Builder.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Assigns fields in dependency order. Each create call receives the current value of the
   * provider fields it names, so a provider must be set before any provider that takes it, or it
   * would receive null. For example, sceneFactoryClientImplProvider is created only after the
   * context, asset repository and JSON providers exist.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.getProjectConnectionProvider =
        new Factory<ProjectConnection>() {
          // Read from the Builder when this Factory is made inside initialize, so later changes to
          // the Builder do not reach this component.
          private final VideoActivityComponent videoActivityComponent =
              builder.videoActivityComponent;
      
          @Override
          public ProjectConnection get() {
            // Asks the parent on every get with no caching here, so each dependent gets whatever
            // the parent returns at that moment.
            ProjectConnection provided = videoActivityComponent.getProjectConnection();
            // A null from the parent fails at once with NullPointerException instead of flowing
            // into the graph.
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    // Same delegate-and-null-check pattern; the asset repository feeds most of the providers
    // below.
    this.getAssetRepoProvider =
        new Factory<AssetRepository>() {
          private final VideoActivityComponent videoActivityComponent =
              builder.videoActivityComponent;
      
          @Override
          public AssetRepository get() {
            AssetRepository provided = videoActivityComponent.getAssetRepo();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    this.provideContextProvider =
        EditorModule_ProvideContextFactory.create(builder.editorModule);
    this.getJSONSupportProvider =
        new Factory<JSONSupport>() {
          private final VideoActivityComponent videoActivityComponent =
              builder.videoActivityComponent;
      
          @Override
          public JSONSupport get() {
            JSONSupport provided = videoActivityComponent.getJSONSupport();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    // The noOp injector means no fields are injected into the impl after construction; it is built
    // from the context, the asset repository and the JSON support.
    this.sceneFactoryClientImplProvider =
        SceneFactoryClientImpl_Factory.create(
            MembersInjectors.<SceneFactoryClientImpl>noOp(),
            provideContextProvider,
            getAssetRepoProvider,
            getJSONSupportProvider);
    // ScopedProvider caches the first result, so every later get, from any dependent, returns the
    // same scene factory client.
    this.provideSceneFactoryClientProvider =
        ScopedProvider.create(
            RenderProjectClientModule_ProvideSceneFactoryClientFactory.create(
                builder.renderProjectClientModule, sceneFactoryClientImplProvider));
    // Adapts the shared scene client to SceneFactory.Client for the project client, cached so the
    // adaptation happens once.
    this.provideSceneFactoryClient2Provider =
        ScopedProvider.create(
            RenderProjectClientModule_ProvideSceneFactoryClient2Factory.create(
                builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    this.soundProjectFactoryClientProvider =
        SoundProjectFactoryClient_Factory.create(getAssetRepoProvider);
    // Scoped, so the project client always sees one sound project factory client per component.
    this.provideSoundProjectFactoryClientProvider =
        ScopedProvider.create(
            ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(
                builder.projectClientModule, soundProjectFactoryClientProvider));
    this.getProjectOptionsProvider =
        new Factory<ProjectOptions>() {
          private final VideoActivityComponent videoActivityComponent =
              builder.videoActivityComponent;
      
          @Override
          public ProjectOptions get() {
            ProjectOptions provided = videoActivityComponent.getProjectOptions();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    // The central ProjectClient. It combines the parent's connection, options, asset repository
    // and JSON support with the scoped scene and sound clients. One instance is shared by both
    // edit fragments and by EditorSession.
    this.provideProjectClientProvider =
        ScopedProvider.create(
            ProjectClientModule_ProvideProjectClientFactory.create(
                builder.projectClientModule,
                getProjectConnectionProvider,
                getAssetRepoProvider,
                provideSceneFactoryClient2Provider,
                provideSoundProjectFactoryClientProvider,
                getProjectOptionsProvider,
                getJSONSupportProvider));
    // One asset store client per component, shared by the two edit fragments and the four chooser
    // mediators.
    this.provideAssetStoreClientProvider =
        ScopedProvider.create(
            EditorModule_ProvideAssetStoreClientFactory.create(
                builder.editorModule, getAssetRepoProvider));
    this.provideFragmentProvider =
        EditorModule_ProvideFragmentFactory.create(builder.editorModule);
    // Built from the same scoped scene client that the project client uses, and cached, so every
    // player control lookup goes through one resolver.
    this.provideAssetResolverProvider =
        ScopedProvider.create(
            RenderProjectClientModule_ProvideAssetResolverFactory.create(
                builder.renderProjectClientModule, provideSceneFactoryClientProvider));
    // Must come after the asset resolver it takes; scoped, so the fragments and EditorSession all
    // drive one player control.
    this.provideProjectPlayerControlProvider =
        ScopedProvider.create(
            ProjectPlayerModule_ProvideProjectPlayerControlFactory.create(
                builder.projectPlayerModule, provideContextProvider, provideAssetResolverProvider));
    this.getPageNavigatorProvider =
        new Factory<PageNavigator>() {
          private final VideoActivityComponent videoActivityComponent =
              builder.videoActivityComponent;
      
          @Override
          public PageNavigator get() {
            PageNavigator provided = videoActivityComponent.getPageNavigator();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    // Built from the fragment, player control, asset repository, navigator and project client. The
    // first get creates it and, through it, the scoped objects it needs. getEditorSession and
    // every injector then receive this same instance.
    this.editorSessionProvider =
        ScopedProvider.create(
            EditorSession_Factory.create(
                provideFragmentProvider,
                provideProjectPlayerControlProvider,
                getAssetRepoProvider,
                getPageNavigatorProvider,
                provideProjectClientProvider));
    this.getTrackerProvider =
        new Factory<Tracker>() {
          private final VideoActivityComponent videoActivityComponent =
              builder.videoActivityComponent;
      
          @Override
          public Tracker get() {
            Tracker provided = videoActivityComponent.getTracker();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    // Combines the fragment with the parent's Tracker and is scoped, so both edit fragments share
    // one EditorTracker. EffectDownloadButtonMediator instead receives the parent's Tracker
    // directly.
    this.editorTrackerProvider =
        ScopedProvider.create(EditorTracker_Factory.create(MembersInjectors.<EditorTracker>noOp(), provideFragmentProvider, getTrackerProvider));
    // The noOp first argument means nothing is injected for the superclass; the remaining
    // providers fill PhotoEditFragment's own fields.
    this.photoEditFragmentMembersInjector =
        PhotoEditFragment_MembersInjector.create(
            MembersInjectors.noOp(),
            provideProjectClientProvider,
            provideAssetStoreClientProvider,
            editorSessionProvider,
            provideProjectPlayerControlProvider,
            editorTrackerProvider,
            getAssetRepoProvider);
    this.videoEditFragment2MembersInjector =
        VideoEditFragment2_MembersInjector.create(
            MembersInjectors.noOp(),
            provideProjectPlayerControlProvider,
            provideProjectClientProvider,
            provideAssetStoreClientProvider,
            editorSessionProvider,
            editorTrackerProvider,
            getAssetRepoProvider);
    // Gets the session and the raw Tracker, not the EditorTracker used by the fragments.
    this.effectDownloadButtonMediatorMembersInjector =
        EffectDownloadButtonMediator_MembersInjector.create(
            MembersInjectors.noOp(),
            editorSessionProvider,
            getTrackerProvider);
    this.audioMixChooserMediator2MembersInjector =
        AudioMixChooserMediator2_MembersInjector.create(
            MembersInjectors.<EditParticipant>noOp(),
            editorSessionProvider,
            provideAssetStoreClientProvider);
    // The caption and DIY overlay injectors take no superclass injector and only need the asset
    // store client.
    this.captionChooserMediatorMembersInjector =
        CaptionChooserMediator_MembersInjector.create(provideAssetStoreClientProvider);
    this.dIYOverlayChooserMediator2MembersInjector =
        DIYOverlayChooserMediator2_MembersInjector.create(provideAssetStoreClientProvider);
    this.mVChooserMediator2MembersInjector =
        MVChooserMediator2_MembersInjector.create(
            MembersInjectors.<EditParticipant>noOp(),
            editorSessionProvider,
            provideAssetStoreClientProvider);
    // Read only by getCreateInfo; every call goes back to the parent component.
    this.getCreateInfoProvider =
        new Factory<VideoSessionCreateInfo>() {
          private final VideoActivityComponent videoActivityComponent =
              builder.videoActivityComponent;
      
          @Override
          public VideoSessionCreateInfo get() {
            VideoSessionCreateInfo provided = videoActivityComponent.getCreateInfo();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };
    // A cached download manager built from the asset repository and exposed only through
    // getDownloader.
    this.provideDownloadManagerProvider =
        ScopedProvider.create(
            EditorModule_ProvideDownloadManagerFactory.create(
                builder.editorModule, getAssetRepoProvider));
  }

  /**
   * Fills the fragment's injected fields, so it must run before the fragment uses them. Every
   * fragment injected by one component receives the same scoped instances.
   */
  @Override
  public void inject(PhotoEditFragment fragment) {
    photoEditFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(VideoEditFragment2 fragment) {
    videoEditFragment2MembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(EffectDownloadButtonMediator download) {
    effectDownloadButtonMediatorMembersInjector.injectMembers(download);
  }

  /**
   * Mediators injected by this component share the EditorSession and asset store client with the
   * fragments.
   */
  @Override
  public void inject(AudioMixChooserMediator2 mediator) {
    audioMixChooserMediator2MembersInjector.injectMembers(mediator);
  }

  @Override
  public void inject(CaptionChooserMediator mediator) {
    captionChooserMediatorMembersInjector.injectMembers(mediator);
  }

  @Override
  public void inject(DIYOverlayChooserMediator2 mediator) {
    dIYOverlayChooserMediator2MembersInjector.injectMembers(mediator);
  }

  @Override
  public void inject(MVChooserMediator2 mediator) {
    mVChooserMediator2MembersInjector.injectMembers(mediator);
  }

  /**
   * Returns the cached EditorSession; the first call also creates the project client and player
   * control it depends on.
   */
  @Override
  public EditorSession getEditorSession() {
    return editorSessionProvider.get();
  }

  /**
   * Not cached: each call asks VideoActivityComponent again and throws NullPointerException if
   * that returns null.
   */
  @Override
  public VideoSessionCreateInfo getCreateInfo() {
    return getCreateInfoProvider.get();
  }

  /**
   * Cached per component, so repeated calls return one download manager.
   */
  @Override
  public DownloadManager getDownloader() {
    return provideDownloadManagerProvider.get();
  }

  /**
   * Collects the modules and the parent component before build; each setter rejects null at once
   * and returns this for chaining.
   */
  public static final class Builder {
    private EditorModule editorModule;
    private ProjectClientModule projectClientModule;
    private ProjectPlayerModule projectPlayerModule;
    private RenderProjectClientModule renderProjectClientModule;
    private VideoActivityComponent videoActivityComponent;
  
    private Builder() {}
  
    /**
     * editorModule and videoActivityComponent are required, while the other three modules fall
     * back to no-argument instances. Defaults are stored on the Builder, so a second build()
     * reuses those modules but yields a new component with its own scoped objects.
     */
    public EditorComponent build() {
      if (editorModule == null) {
        throw new IllegalStateException("editorModule must be set");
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
      // Checked after the defaults are stored, so a failure here still leaves the default modules
      // on the Builder.
      if (videoActivityComponent == null) {
        throw new IllegalStateException("videoActivityComponent must be set");
      }
      return new DaggerEditorComponent(this);
    }
  
    /**
     * Failing here instead of in build() points the error at the caller that passed null.
     */
    public Builder editorModule(EditorModule editorModule) {
      if (editorModule == null) {
        throw new NullPointerException("editorModule");
      }
      this.editorModule = editorModule;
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
  
    public Builder renderProjectClientModule(
        RenderProjectClientModule renderProjectClientModule) {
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

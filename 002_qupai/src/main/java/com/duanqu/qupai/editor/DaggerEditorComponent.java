/*
 * Builds the editor's object graph and hands its parts to the video edit fragment, its chooser
 * mediators and callers of getEditorSession. The Builder collects an EditorModule, a
 * VideoActivityComponent and an optional ProjectClientModule, and initialize turns them into a
 * chain of providers. Values owned by the parent VideoActivityComponent (project connection, asset
 * repository, object mapper, create info, page navigator, tracker) are read through small
 * anonymous factories that reject null. Providers wrapped in ScopedProvider keep one instance per
 * component, so every object injected from one component shares the same font manager, project
 * client, asset store client, editor session and editor tracker.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient_Factory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl_Factory;
import com.duanqu.qupai.tracking.Tracker;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerEditorComponent extends EditorComponent {
  /**
   * Every provider field is assigned once in initialize and only read afterwards, by later
   * providers, the members injectors and getEditorSession.
   */
  private Provider<ProjectConnection> getProjectConnectionProvider;
  private Provider<AssetRepository> getAssetRepoProvider;
  private Provider<Context> provideContextProvider;
  private Provider<ObjectMapper> getObjectMapperProvider;
  private Provider<FontManager> provideFontManagerProvider;
  private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;
  private Provider<SceneFactory.Client> provideSceneFactoryClientProvider;
  private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;
  private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
  private Provider<ProjectClient> provideProjectClientProvider;
  private Provider<AssetRepositoryClient> provideAssetStoreClientProvider;
  private Provider<VideoEditFragment2> provideFragmentProvider;
  private Provider<PageNavigator> getPageNavigatorProvider;
  private Provider<EditorSession> editorSessionProvider;
  private Provider<Tracker> getTrackerProvider;
  private Provider<EditorTracker> editorTrackerProvider;
  private MembersInjector<VideoEditFragment2> videoEditFragment2MembersInjector;
  private MembersInjector<EffectDownloadButtonMediator> effectDownloadButtonMediatorMembersInjector;
  private MembersInjector<AudioMixChooserMediator2> audioMixChooserMediator2MembersInjector;
  private MembersInjector<DIYOverlayChooserMediator2> dIYOverlayChooserMediator2MembersInjector;
  private MembersInjector<MVChooserMediator2> mVChooserMediator2MembersInjector;

  /**
   * The assert runs only when assertions are enabled; in practice build() has already checked the
   * required inputs before this constructor is reached.
   */
  private DaggerEditorComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  /**
   * The only way to obtain a component, because the constructor is private and needs a validated
   * Builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order matters: each create call receives the current value of earlier provider
   * fields, so moving a line above one it depends on would pass null into that factory.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.getProjectConnectionProvider = new Factory<ProjectConnection>() {
      // Captures the parent component once at initialization; build() guarantees it is non-null,
      // and the parent is then called again on every get.
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public ProjectConnection get() {
        ProjectConnection returnValue = videoActivityComponent.getProjectConnection();
        // A null from the parent fails here, at lookup, instead of surfacing later inside
        // whichever object received it.
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    this.getAssetRepoProvider = new Factory<AssetRepository>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public AssetRepository get() {
        AssetRepository returnValue = videoActivityComponent.getAssetRepo();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // Unlike the parent-backed providers, the Context comes from the EditorModule supplied to the
    // builder.
    this.provideContextProvider =
        EditorModule_ProvideContextFactory.create(builder.editorModule);

    this.getObjectMapperProvider = new Factory<ObjectMapper>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public ObjectMapper get() {
        ObjectMapper returnValue = videoActivityComponent.getObjectMapper();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // Scoped, so one FontManager per component is shared by the scene factory client below and by
    // the VideoEditFragment2 injector.
    this.provideFontManagerProvider = ScopedProvider.create(ProjectClientModule_ProvideFontManagerFactory.create(builder.projectClientModule, provideContextProvider));

    // Not scoped here; it combines the context, asset repository, object mapper and the shared
    // font manager, and its only consumer in this component is the scene-factory client chain.
    this.sceneFactoryClientImplProvider = SceneFactoryClientImpl_Factory.create(provideContextProvider, getAssetRepoProvider, getObjectMapperProvider, provideFontManagerProvider);

    // The ProjectClientModule exposes the concrete SceneFactoryClientImpl under the
    // SceneFactory.Client type that the project client factory expects.
    this.provideSceneFactoryClientProvider = ProjectClientModule_ProvideSceneFactoryClientFactory.create(builder.projectClientModule, sceneFactoryClientImplProvider);

    // Built from the asset repository and object mapper only, then exposed as
    // SoundProjectFactory.Client on the next line.
    this.soundProjectFactoryClientProvider = SoundProjectFactoryClient_Factory.create(getAssetRepoProvider, getObjectMapperProvider);

    this.provideSoundProjectFactoryClientProvider = ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(builder.projectClientModule, soundProjectFactoryClientProvider);

    this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public VideoSessionCreateInfo get() {
        VideoSessionCreateInfo returnValue = videoActivityComponent.getCreateInfo();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // Scoped project client; its first get pulls the connection, asset repository, scene and sound
    // clients and create info, and every later injection reuses that same ProjectClient.
    this.provideProjectClientProvider = ScopedProvider.create(ProjectClientModule_ProvideProjectClientFactory.create(builder.projectClientModule, getProjectConnectionProvider, getAssetRepoProvider, provideSceneFactoryClientProvider, provideSoundProjectFactoryClientProvider, getCreateInfoProvider));

    // One asset store client per component, shared by the fragment and by the audio mix, DIY
    // overlay and MV chooser mediators.
    this.provideAssetStoreClientProvider = ScopedProvider.create(EditorModule_ProvideAssetStoreClientFactory.create(builder.editorModule, getAssetRepoProvider));

    // The fragment comes from the EditorModule and is unscoped here, so the module's factory
    // answers each get.
    this.provideFragmentProvider =
        EditorModule_ProvideFragmentFactory.create(builder.editorModule);

    this.getPageNavigatorProvider = new Factory<PageNavigator>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public PageNavigator get() {
        PageNavigator returnValue = videoActivityComponent.getPageNavigator();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // Scoped editor session; the same instance is returned by getEditorSession and injected into
    // the fragment and the download, audio mix and MV mediators, so they all see one session
    // state.
    this.editorSessionProvider = ScopedProvider.create(EditorSession_Factory.create(provideFragmentProvider, getAssetRepoProvider, getPageNavigatorProvider, provideProjectClientProvider));

    this.getTrackerProvider = new Factory<Tracker>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public Tracker get() {
        Tracker returnValue = videoActivityComponent.getTracker();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // The no-op injector means EditorTracker has no supertype members to fill; the tracker is
    // shared per component like the session.
    this.editorTrackerProvider = ScopedProvider.create(EditorTracker_Factory.create(MembersInjectors.<EditorTracker>noOp(), provideFragmentProvider, getTrackerProvider));

    // The no-op injector covers the AdjustFragment supertype; the remaining providers must stay in
    // the order the fragment's injector expects.
    this.videoEditFragment2MembersInjector = VideoEditFragment2_MembersInjector.create(MembersInjectors.<AdjustFragment>noOp(), provideProjectClientProvider, provideAssetStoreClientProvider, editorSessionProvider, provideFontManagerProvider, editorTrackerProvider, getAssetRepoProvider);

    this.effectDownloadButtonMediatorMembersInjector = EffectDownloadButtonMediator_MembersInjector.create(MembersInjectors.<PopupEffectChooser>noOp(), editorSessionProvider, getTrackerProvider);

    this.audioMixChooserMediator2MembersInjector = AudioMixChooserMediator2_MembersInjector.create(MembersInjectors.<AudioMixChooser>noOp(), editorSessionProvider, provideAssetStoreClientProvider);

    // This injector takes only the asset store client and no supertype injector, unlike the other
    // mediators.
    this.dIYOverlayChooserMediator2MembersInjector = DIYOverlayChooserMediator2_MembersInjector.create(provideAssetStoreClientProvider);

    this.mVChooserMediator2MembersInjector = MVChooserMediator2_MembersInjector.create(MembersInjectors.<MVChooser>noOp(), editorSessionProvider, provideAssetStoreClientProvider);
  }

  /**
   * Fills the fragment from the scoped providers, so injecting a second fragment from the same
   * component gives it the same shared session, project client and trackers.
   */
  @Override
  public void inject(VideoEditFragment2 fragment) {
    videoEditFragment2MembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(EffectDownloadButtonMediator download) {
    effectDownloadButtonMediatorMembersInjector.injectMembers(download);
  }

  @Override
  public void inject(AudioMixChooserMediator2 mediator) {
    audioMixChooserMediator2MembersInjector.injectMembers(mediator);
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
   * The first call constructs the session through the scoped provider; later calls return the
   * cached instance.
   */
  @Override
  public EditorSession getEditorSession() {
    return editorSessionProvider.get();
  }

  /**
   * Collects the component's inputs; setters chain by returning this.
   */
  public static final class Builder {
    private EditorModule editorModule;
    private ProjectClientModule projectClientModule;
    private VideoActivityComponent videoActivityComponent;

    private Builder() {}

    /**
     * EditorModule and VideoActivityComponent are required, while a missing ProjectClientModule is
     * replaced with a default one; for example
     * builder().editorModule(m).videoActivityComponent(c).build() succeeds, and omitting
     * editorModule throws IllegalStateException.
     */
    public EditorComponent build() {
      if (editorModule == null) {
        throw new IllegalStateException("editorModule must be set");
      }
      if (projectClientModule == null) {
        this.projectClientModule = new ProjectClientModule();
      }
      if (videoActivityComponent == null) {
        throw new IllegalStateException("videoActivityComponent must be set");
      }
      return new DaggerEditorComponent(this);
    }

    /**
     * Setters reject null at once with a NullPointerException naming the argument, so passing null
     * to projectClientModule fails instead of falling back to the default.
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

    public Builder videoActivityComponent(VideoActivityComponent videoActivityComponent) {
      if (videoActivityComponent == null) {
        throw new NullPointerException("videoActivityComponent");
      }
      this.videoActivityComponent = videoActivityComponent;
      return this;
    }
  }
}

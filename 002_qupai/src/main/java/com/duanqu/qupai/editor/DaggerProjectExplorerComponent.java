/*
 * Wires the drafts project explorer: the Builder requires a ProjectExplorerModule, a
 * DraftsActivityComponent and a VideoSessionClient, and defaults the ProjectClientModule. Session
 * data (create info, asset repository, object mapper) is read from the VideoSessionClient, the
 * tracker from the DraftsActivityComponent, and the project connection, context and fragment from
 * the ProjectExplorerModule. The project client and draft tracker are scoped to one instance per
 * component and are injected into ProjectExplorerFragment, while getCreateInfo exposes the
 * session's create info directly.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.content.Context;

import com.duanqu.qupai.DraftsActivityComponent;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.VideoSessionClient;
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

public final class DaggerProjectExplorerComponent extends ProjectExplorerComponent {
  /**
   * Each provider is assigned once in initialize and read afterwards by later providers, the
   * fragment injector and getCreateInfo.
   */
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
  private Provider<ProjectConnection> provideProjectConnectionProvider;
  private Provider<AssetRepository> getAssetRepositoryProvider;
  private Provider<Context> provideContextProvider;
  private Provider<ObjectMapper> getObjectMapperProvider;
  private Provider<FontManager> provideFontManagerProvider;
  private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;
  private Provider<SceneFactory.Client> provideSceneFactoryClientProvider;
  private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;
  private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;
  private Provider<ProjectClient> provideProjectClientProvider;
  private Provider<Fragment> providerFragmentProvider;
  private Provider<Tracker> getTrackerProvider;
  private Provider<DraftTracker> draftTrackerProvider;
  private MembersInjector<ProjectExplorerFragment> projectExplorerFragmentMembersInjector;

  /**
   * The assert is only active with assertions enabled; build() has already checked every required
   * input.
   */
  private DaggerProjectExplorerComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Later create calls capture the current values of earlier fields, so providers must be assigned
   * after everything they depend on.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {  
    this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>() {
      // Captures the session client once; build() has already rejected a missing one, and each get
      // calls it again.
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

      @Override
      public VideoSessionCreateInfo get() {
        VideoSessionCreateInfo returnValue = videoSessionClient.getCreateInfo();
        // A null from the session client fails here at lookup rather than inside the project
        // client that uses it.
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // Here the project connection comes from the ProjectExplorerModule rather than from a parent
    // component.
    this.provideProjectConnectionProvider = ProjectExplorerModule_ProvideProjectConnectionFactory.create(builder.projectExplorerModule);

    this.getAssetRepositoryProvider = new Factory<AssetRepository>() {
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

      @Override
      public AssetRepository get() {
        AssetRepository returnValue = videoSessionClient.getAssetRepository();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // The context also comes from the ProjectExplorerModule and feeds the font manager and scene
    // factory client.
    this.provideContextProvider = ProjectExplorerModule_ProvideContextFactory.create(builder.projectExplorerModule);

    this.getObjectMapperProvider = new Factory<ObjectMapper>() {
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;

      @Override
      public ObjectMapper get() {
        ObjectMapper returnValue = videoSessionClient.getObjectMapper();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // Scoped, so the single FontManager per component is reused whenever a scene factory client is
    // built.
    this.provideFontManagerProvider = ScopedProvider.create(ProjectClientModule_ProvideFontManagerFactory.create(builder.projectClientModule, provideContextProvider));

    this.sceneFactoryClientImplProvider = SceneFactoryClientImpl_Factory.create(provideContextProvider, getAssetRepositoryProvider, getObjectMapperProvider, provideFontManagerProvider);

    this.provideSceneFactoryClientProvider = ProjectClientModule_ProvideSceneFactoryClientFactory.create(builder.projectClientModule, sceneFactoryClientImplProvider);

    this.soundProjectFactoryClientProvider = SoundProjectFactoryClient_Factory.create(getAssetRepositoryProvider, getObjectMapperProvider);

    this.provideSoundProjectFactoryClientProvider = ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(builder.projectClientModule, soundProjectFactoryClientProvider);

    // Scoped project client built from the module's connection and the session client's repository
    // and create info; ProjectExplorerFragment receives this one instance.
    this.provideProjectClientProvider = ScopedProvider.create(ProjectClientModule_ProvideProjectClientFactory.create(builder.projectClientModule, provideProjectConnectionProvider, getAssetRepositoryProvider, provideSceneFactoryClientProvider, provideSoundProjectFactoryClientProvider, getCreateInfoProvider));

    // The fragment given to the draft tracker comes from the ProjectExplorerModule, unscoped.
    this.providerFragmentProvider = ProjectExplorerModule_ProviderFragmentFactory.create(builder.projectExplorerModule);

    this.getTrackerProvider = new Factory<Tracker>() {
      // The tracker is taken from the drafts activity component, not from the session client that
      // supplies the other parent values.
      private final DraftsActivityComponent draftsActivityComponent = builder.draftsActivityComponent;

      @Override
      public Tracker get() {
        Tracker returnValue = draftsActivityComponent.getTracker();
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // The no-op injector means DraftTracker has no supertype members to fill; the scoped result is
    // one tracker per component.
    this.draftTrackerProvider = ScopedProvider.create(DraftTracker_Factory.create(MembersInjectors.<DraftTracker>noOp(), providerFragmentProvider, getTrackerProvider));

    // The no-op Fragment injector skips the platform supertype; the fragment itself gets the
    // project client and draft tracker.
    this.projectExplorerFragmentMembersInjector = ProjectExplorerFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideProjectClientProvider, draftTrackerProvider);
  }

  /**
   * Not cached: each call asks the session client again and throws NullPointerException if it
   * returns null.
   */
  @Override
  public VideoSessionCreateInfo getCreateInfo() {
    return getCreateInfoProvider.get();
  }

  /**
   * Fills the fragment's members from the scoped providers, so repeated injection reuses the same
   * project client and draft tracker.
   */
  @Override
  public void inject(ProjectExplorerFragment fragment) {
    projectExplorerFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * Collects the four inputs; setters chain by returning this.
   */
  public static final class Builder {  
    private ProjectClientModule projectClientModule;
    private ProjectExplorerModule projectExplorerModule;
    private DraftsActivityComponent draftsActivityComponent;
    private VideoSessionClient videoSessionClient;

    private Builder() {
    }

    /**
     * The default ProjectClientModule is filled in first, then the three required inputs are
     * checked, so a missing explorer module, drafts component or session client throws
     * IllegalStateException.
     */
    public ProjectExplorerComponent build() {  
      if (projectClientModule == null) {
        this.projectClientModule = new ProjectClientModule();
      }
      if (projectExplorerModule == null) {
        throw new IllegalStateException("projectExplorerModule must be set");
      }
      if (draftsActivityComponent == null) {
        throw new IllegalStateException("draftsActivityComponent must be set");
      }
      if (videoSessionClient == null) {
        throw new IllegalStateException("videoSessionClient must be set");
      }
      return new DaggerProjectExplorerComponent(this);
    }

    /**
     * Passing null throws at once rather than falling back to the default module in build().
     */
    public Builder projectClientModule(ProjectClientModule projectClientModule) {  
      if (projectClientModule == null) {
        throw new NullPointerException("projectClientModule");
      }
      this.projectClientModule = projectClientModule;
      return this;
    }

    public Builder projectExplorerModule(ProjectExplorerModule projectExplorerModule) {  
      if (projectExplorerModule == null) {
        throw new NullPointerException("projectExplorerModule");
      }
      this.projectExplorerModule = projectExplorerModule;
      return this;
    }

    public Builder draftsActivityComponent(DraftsActivityComponent draftsActivityComponent) {  
      if (draftsActivityComponent == null) {
        throw new NullPointerException("draftsActivityComponent");
      }
      this.draftsActivityComponent = draftsActivityComponent;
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

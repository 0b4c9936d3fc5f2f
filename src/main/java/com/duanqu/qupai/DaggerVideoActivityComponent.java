/*
 * Wires the object graph shared by the video and photo screens. The Builder takes a
 * VideoActivityModule, an optional ActivityTrackerModule and a VideoSessionClient, and the private
 * constructor builds every provider once. The tracker, activity tracker, workspace, project
 * connection and shared preferences sit behind ScopedProvider, so each is created on first use and
 * then reused for the life of this component. Asset repository, JSON support, create info, project
 * options, page navigator and UI settings are read from the session client on each call, and a
 * null result throws. Both inject() methods and the getters draw on the same providers, so they
 * all see the same scoped instances.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.content.SharedPreferences;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.tracking.ActivityTrackerModule;
import com.duanqu.qupai.tracking.ActivityTrackerModule_ProvideFactory;
import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerVideoActivityComponent extends VideoActivityComponent {
  private Provider<VideoSessionClient> videoSessionClientProvider;
  private Provider<Activity> provideActivityProvider;
  private Provider<Tracker> provideProvider;
  private Provider<VideoActivityTracker> provideActivityTrackerProvider;
  private Provider<WorkspaceClient> provideWorkspaceProvider;
  private Provider<ProjectConnection> provideProjectConnectionProvider;
  private Provider<UISettings> getUISettingsProvider;
  private MembersInjector<VideoActivity> videoActivityMembersInjector;
  private MembersInjector<PhotoActivity> photoActivityMembersInjector;
  private Provider<AssetRepository> getAssetRepositoryProvider;
  private Provider<JSONSupport> getJSONSupportProvider;
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private Provider<SharedPreferences> provideSharedPreferencesProvider;
  private Provider<PageNavigator> getPageNavigatorProvider;

  private DaggerVideoActivityComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Providers are created in dependency order: session client, activity, tracker, activity
   * tracker, workspace, then connection. A factory that received a provider that was still null
   * would fail when used.
   */
  private void initialize(final Builder builder) {  
    this.videoSessionClientProvider = InstanceFactory.create(builder.videoSessionClient);
    this.provideActivityProvider = VideoActivityModule_ProvideActivityFactory.create(builder.videoActivityModule);
    this.provideProvider = ScopedProvider.create(ActivityTrackerModule_ProvideFactory.create(builder.activityTrackerModule, videoSessionClientProvider, provideActivityProvider));
    // The activity tracker is built on top of the scoped Tracker and is scoped itself, so there is
    // one of each per component.
    this.provideActivityTrackerProvider = ScopedProvider.create(VideoActivityModule_ProvideActivityTrackerFactory.create(builder.videoActivityModule, provideProvider));
    this.provideWorkspaceProvider = ScopedProvider.create(VideoActivityModule_ProvideWorkspaceFactory.create(builder.videoActivityModule, videoSessionClientProvider));
    // Takes the scoped workspace provider, so the connection shares the workspace that the
    // activities receive.
    this.provideProjectConnectionProvider = ScopedProvider.create(VideoActivityModule_ProvideProjectConnectionFactory.create(builder.videoActivityModule, provideWorkspaceProvider));
    this.getUISettingsProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getUISettings(builder.videoSessionClient);
    // No members are injected for the Activity supertype. The tracker, workspace, connection,
    // session client and UI settings are supplied.
    this.videoActivityMembersInjector = VideoActivity_MembersInjector.create(MembersInjectors.<Activity>noOp(), provideActivityTrackerProvider, provideWorkspaceProvider, provideProjectConnectionProvider, videoSessionClientProvider, getUISettingsProvider);
    // Gets the same provider list as the video injector, so a video and a photo activity injected
    // by one component share scoped instances.
    this.photoActivityMembersInjector = PhotoActivity_MembersInjector.create(MembersInjectors.<Activity>noOp(), provideActivityTrackerProvider, provideWorkspaceProvider, provideProjectConnectionProvider, videoSessionClientProvider, getUISettingsProvider);
    this.getAssetRepositoryProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getAssetRepository(builder.videoSessionClient);
    this.getJSONSupportProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getJSONSupport(builder.videoSessionClient);
    this.getCreateInfoProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getCreateInfo(builder.videoSessionClient);
    this.getProjectOptionsProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getProjectOptions(builder.videoSessionClient);
    // Built from the module alone and cached after the first call.
    this.provideSharedPreferencesProvider = ScopedProvider.create(VideoActivityModule_ProvideSharedPreferencesFactory.create(builder.videoActivityModule));
    this.getPageNavigatorProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getPageNavigator(builder.videoSessionClient);
  }

  @Override
  public void inject(VideoActivity activity) {  
    // Scoped dependencies are created here if no earlier call has needed them yet.
    videoActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(PhotoActivity activity) {  
    photoActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public AssetRepository getAssetRepo() {  
    // Asks the session client each time. A null result raises NullPointerException.
    return getAssetRepositoryProvider.get();
  }

  @Override
  public JSONSupport getJSONSupport() {  
    return getJSONSupportProvider.get();
  }

  @Override
  public VideoSessionCreateInfo getCreateInfo() {  
    return getCreateInfoProvider.get();
  }

  @Override
  public ProjectOptions getProjectOptions() {  
    return getProjectOptionsProvider.get();
  }

  @Override
  public SharedPreferences getSharedPreferences() {  
    // Returns the cached preferences instance from the module.
    return provideSharedPreferencesProvider.get();
  }

  @Override
  public Tracker getTracker() {  
    // Same Tracker instance that wraps into the injected activity tracker.
    return provideProvider.get();
  }

  @Override
  public ProjectConnection getProjectConnection() {  
    // Returns the scoped connection, the same one injected into the activities.
    return provideProjectConnectionProvider.get();
  }

  @Override
  public PageNavigator getPageNavigator() {  
    return getPageNavigatorProvider.get();
  }

  @Override
  public UISettings getUISettings() {  
    // Not cached: each call asks the session client and rejects null.
    return getUISettingsProvider.get();
  }

  public static final class Builder {
    private VideoActivityModule videoActivityModule;
    private ActivityTrackerModule activityTrackerModule;
    private VideoSessionClient videoSessionClient;
    
    private Builder() {  
    }
    
    /**
     * The video module and the session client are required and raise IllegalStateException when
     * missing. A missing tracker module is replaced by a default-constructed one.
     */
    public VideoActivityComponent build() {  
      if (videoActivityModule == null) {
        throw new IllegalStateException("videoActivityModule must be set");
      }
      if (activityTrackerModule == null) {
        this.activityTrackerModule = new ActivityTrackerModule();
      }
      if (videoSessionClient == null) {
        throw new IllegalStateException("videoSessionClient must be set");
      }
      return new DaggerVideoActivityComponent(this);
    }
    
    /**
     * Null is refused immediately. Calling again overwrites the stored module.
     */
    public Builder videoActivityModule(VideoActivityModule videoActivityModule) {  
      if (videoActivityModule == null) {
        throw new NullPointerException("videoActivityModule");
      }
      this.videoActivityModule = videoActivityModule;
      return this;
    }
    
    public Builder activityTrackerModule(ActivityTrackerModule activityTrackerModule) {  
      if (activityTrackerModule == null) {
        throw new NullPointerException("activityTrackerModule");
      }
      this.activityTrackerModule = activityTrackerModule;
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

  /**
   * Reads UI settings from the session client on each get() and throws NullPointerException if the
   * client returns null.
   */
  private static class com_duanqu_qupai_engine_session_VideoSessionClient_getUISettings implements Factory<UISettings> {
    private final VideoSessionClient videoSessionClient;
    com_duanqu_qupai_engine_session_VideoSessionClient_getUISettings(VideoSessionClient videoSessionClient) {
      this.videoSessionClient = videoSessionClient;
    }
    @Override
    public UISettings get() {
      UISettings provided = videoSessionClient.getUISettings();
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable component method");
      }
      return provided;
    }
  }

  /**
   * Reads the asset repository from the session client on every get(). A null result fails instead
   * of being returned.
   */
  private static class com_duanqu_qupai_engine_session_VideoSessionClient_getAssetRepository implements Factory<AssetRepository> {
    private final VideoSessionClient videoSessionClient;
    com_duanqu_qupai_engine_session_VideoSessionClient_getAssetRepository(VideoSessionClient videoSessionClient) {
      this.videoSessionClient = videoSessionClient;
    }
    @Override
    public AssetRepository get() {
      AssetRepository provided = videoSessionClient.getAssetRepository();
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable component method");
      }
      return provided;
    }
  }

  /**
   * Reads JSON support from the session client on each call and rejects null.
   */
  private static class com_duanqu_qupai_engine_session_VideoSessionClient_getJSONSupport implements Factory<JSONSupport> {
    private final VideoSessionClient videoSessionClient;
    com_duanqu_qupai_engine_session_VideoSessionClient_getJSONSupport(VideoSessionClient videoSessionClient) {
      this.videoSessionClient = videoSessionClient;
    }
    @Override
    public JSONSupport get() {
      JSONSupport provided = videoSessionClient.getJSONSupport();
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable component method");
      }
      return provided;
    }
  }

  /**
   * Reads the create info from the session client each time and rejects null.
   */
  private static class com_duanqu_qupai_engine_session_VideoSessionClient_getCreateInfo implements Factory<VideoSessionCreateInfo> {
    private final VideoSessionClient videoSessionClient;
    com_duanqu_qupai_engine_session_VideoSessionClient_getCreateInfo(VideoSessionClient videoSessionClient) {
      this.videoSessionClient = videoSessionClient;
    }
    @Override
    public VideoSessionCreateInfo get() {
      VideoSessionCreateInfo provided = videoSessionClient.getCreateInfo();
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable component method");
      }
      return provided;
    }
  }

  /**
   * Reads project options from the session client each time and rejects null.
   */
  private static class com_duanqu_qupai_engine_session_VideoSessionClient_getProjectOptions implements Factory<ProjectOptions> {
    private final VideoSessionClient videoSessionClient;
    com_duanqu_qupai_engine_session_VideoSessionClient_getProjectOptions(VideoSessionClient videoSessionClient) {
      this.videoSessionClient = videoSessionClient;
    }
    @Override
    public ProjectOptions get() {
      ProjectOptions provided = videoSessionClient.getProjectOptions();
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable component method");
      }
      return provided;
    }
  }

  /**
   * Reads the page navigator from the session client with no caching and rejects null.
   */
  private static class com_duanqu_qupai_engine_session_VideoSessionClient_getPageNavigator implements Factory<PageNavigator> {
    private final VideoSessionClient videoSessionClient;
    com_duanqu_qupai_engine_session_VideoSessionClient_getPageNavigator(VideoSessionClient videoSessionClient) {
      this.videoSessionClient = videoSessionClient;
    }
    @Override
    public PageNavigator get() {
      PageNavigator provided = videoSessionClient.getPageNavigator();
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable component method");
      }
      return provided;
    }
  }
}

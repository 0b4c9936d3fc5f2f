/*
 * Wires the object graph for the drafts screen. The Builder collects a DraftsActivityModule, an
 * optional ActivityTrackerModule and a VideoSessionClient, and build() checks them before the
 * private constructor sets up every provider once. The tracker, workspace and project connection
 * are wrapped in ScopedProvider, so each is created on first use and then shared for the life of
 * this component. UI settings and the page navigator are fetched from the session client on every
 * request. inject() fills a DraftsActivity from these providers, and getTracker() returns the same
 * scoped Tracker the activity receives.
 */
package com.duanqu.qupai;

import android.app.Activity;

import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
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

public final class DaggerDraftsActivityComponent extends DraftsActivityComponent {
  private Provider<VideoSessionClient> videoSessionClientProvider;
  private Provider<Activity> provideActivityProvider;
  private Provider<Tracker> provideProvider;
  private Provider<UISettings> getUISettingsProvider;
  private Provider<WorkspaceClient> provideWorkspaceProvider;
  private Provider<ProjectConnection> provideProjectConnectionProvider;
  private MembersInjector<DraftsActivity> draftsActivityMembersInjector;
  private Provider<PageNavigator> getPageNavigatorProvider;

  /**
   * Only Builder.build() calls this, after it has checked the required inputs. The assert runs
   * only when assertions are enabled.
   */
  private DaggerDraftsActivityComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters here: each provider must exist before it is passed to a dependent factory. The
   * session client provider comes before the tracker and the workspace, and the workspace comes
   * before the project connection.
   */
  private void initialize(final Builder builder) {  
    // Always hands back the one client given to the Builder.
    this.videoSessionClientProvider = InstanceFactory.create(builder.videoSessionClient);
    this.provideActivityProvider = DraftsActivityModule_ProvideActivityFactory.create(builder.draftsActivityModule);
    // ScopedProvider caches the first Tracker built from the module, the session client and the
    // activity, and returns that instance afterwards.
    this.provideProvider = ScopedProvider.create(ActivityTrackerModule_ProvideFactory.create(builder.activityTrackerModule, videoSessionClientProvider, provideActivityProvider));
    // Not scoped: each get() calls the session client again.
    this.getUISettingsProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getUISettings(builder.videoSessionClient);
    this.provideWorkspaceProvider = ScopedProvider.create(DraftsActivityModule_ProvideWorkspaceFactory.create(builder.draftsActivityModule, videoSessionClientProvider));
    // The connection factory receives the scoped workspace provider, so the connection and the
    // injected activity see the same workspace instance.
    this.provideProjectConnectionProvider = ScopedProvider.create(DraftsActivityModule_ProvideProjectConnectionFactory.create(builder.draftsActivityModule, provideWorkspaceProvider));
    // The noOp injector means no members are injected for the Activity supertype. Only the
    // tracker, UI settings, project connection and workspace are supplied.
    this.draftsActivityMembersInjector = DraftsActivity_MembersInjector.create(MembersInjectors.<Activity>noOp(), provideProvider, getUISettingsProvider, provideProjectConnectionProvider, provideWorkspaceProvider);
    this.getPageNavigatorProvider = new com_duanqu_qupai_engine_session_VideoSessionClient_getPageNavigator(builder.videoSessionClient);
  }

  @Override
  public void inject(DraftsActivity activity) {  
    draftsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public PageNavigator getPageNavigator() {  
    return getPageNavigatorProvider.get();
  }

  @Override
  public Tracker getTracker() {  
    return provideProvider.get();
  }

  public static final class Builder {
    private DraftsActivityModule draftsActivityModule;
    private ActivityTrackerModule activityTrackerModule;
    private VideoSessionClient videoSessionClient;
    
    private Builder() {  
    }
    
    /**
     * The drafts module and the session client are required and raise IllegalStateException when
     * missing. The tracker module falls back to a default-constructed one.
     */
    public DraftsActivityComponent build() {  
      if (draftsActivityModule == null) {
        throw new IllegalStateException("draftsActivityModule must be set");
      }
      if (activityTrackerModule == null) {
        this.activityTrackerModule = new ActivityTrackerModule();
      }
      if (videoSessionClient == null) {
        throw new IllegalStateException("videoSessionClient must be set");
      }
      return new DaggerDraftsActivityComponent(this);
    }
    
    /**
     * Rejects null at once with a NullPointerException naming the argument. A second call replaces
     * the earlier module.
     */
    public Builder draftsActivityModule(DraftsActivityModule draftsActivityModule) {  
      if (draftsActivityModule == null) {
        throw new NullPointerException("draftsActivityModule");
      }
      this.draftsActivityModule = draftsActivityModule;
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
   * Adapts the session client's getUISettings() into a Factory. It asks the client on every get()
   * and turns a null result into a NullPointerException.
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
   * Same pattern for the page navigator: there is no caching, and a null result from the client
   * fails fast.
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

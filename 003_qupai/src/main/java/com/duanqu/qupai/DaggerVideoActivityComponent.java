/*
 * Assembles the object graph for one VideoActivity. A Builder collects the two required inputs,
 * the activity module and the session client, plus an optional tracker module, and build() hands
 * them to initialize(). initialize() chains factories so each provider draws from those set up
 * before it. Providers wrapped in ScopedProvider create their object on the first get() and return
 * that instance afterwards, so the injected fields and the accessor methods share one workspace,
 * project connection and tracker per component. inject() fills the activity's fields, and the
 * getters serve other code that reaches the component.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.content.SharedPreferences;

import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.EditorCreateInfo;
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
  private Provider<EditorCreateInfo> provideEditorInfoProvider;
  private MembersInjector<VideoActivity> videoActivityMembersInjector;
  private Provider<JSONSupport> getJSONSupportProvider;
  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;
  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  /**
   * Only reachable through Builder.build(), which has already thrown if either required input was
   * missing.
   */
  private DaggerVideoActivityComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Fields are assigned in dependency order because each factory captures the provider objects it
   * receives at creation time; moving a line above the provider it uses would hand it a null
   * provider.
   */
  private void initialize(final Builder builder) {  
    // Every get() on this provider returns the session client instance passed to the builder.
    this.videoSessionClientProvider = InstanceFactory.create(builder.videoSessionClient);
    this.provideActivityProvider = VideoActivityModule_ProvideActivityFactory.create(builder.videoActivityModule);
    // The Tracker is built from the tracker module using the session client and activity providers
    // and then cached, so the VideoActivityTracker made below and getTracker() see the same
    // Tracker.
    this.provideProvider = ScopedProvider.create(ActivityTrackerModule_ProvideFactory.create(builder.activityTrackerModule, videoSessionClientProvider, provideActivityProvider));
    this.provideActivityTrackerProvider = ScopedProvider.create(VideoActivityModule_ProvideActivityTrackerFactory.create(builder.videoActivityModule, provideProvider));
    this.provideWorkspaceProvider = ScopedProvider.create(VideoActivityModule_ProvideWorkspaceFactory.create(builder.videoActivityModule, videoSessionClientProvider));
    this.provideProjectConnectionProvider = ScopedProvider.create(VideoActivityModule_ProvideProjectConnectionFactory.create(builder.videoActivityModule, provideWorkspaceProvider));
    this.provideEditorInfoProvider = ScopedProvider.create(VideoActivityModule_ProvideEditorInfoFactory.create(builder.videoActivityModule));
    // The injector receives the tracker, workspace, project connection, session client and
    // editor-info providers; the no-op injector means nothing is injected at the Activity
    // superclass level.
    this.videoActivityMembersInjector = VideoActivity_MembersInjector.create(MembersInjectors.<Activity>noOp(), provideActivityTrackerProvider, provideWorkspaceProvider, provideProjectConnectionProvider, videoSessionClientProvider, provideEditorInfoProvider);
    // This provider is not scoped: each getJSONSupport() call asks the session client again, and a
    // null answer becomes a NullPointerException instead of reaching the caller.
    this.getJSONSupportProvider = new Factory<JSONSupport>() {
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
    // Same pattern for the session's create info: fetched from the client on every call and
    // rejected if null.
    this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>() {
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
    this.provideSharedPreferencesProvider = ScopedProvider.create(VideoActivityModule_ProvideSharedPreferencesFactory.create(builder.videoActivityModule));
  }

  @Override
  public void inject(VideoActivity activity) {  
    videoActivityMembersInjector.injectMembers(activity);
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
  public SharedPreferences getSharedPreferences() {  
    return provideSharedPreferencesProvider.get();
  }

  @Override
  public Tracker getTracker() {  
    return provideProvider.get();
  }

  @Override
  public ProjectConnection getProjectConnection() {  
    return provideProjectConnectionProvider.get();
  }

  public static final class Builder {
    private VideoActivityModule videoActivityModule;
    private ActivityTrackerModule activityTrackerModule;
    private VideoSessionClient videoSessionClient;
  
    private Builder() {  
    }
  
    /**
     * Fails fast when a required input is missing. The tracker module is optional and falls back
     * to a fresh default, so a caller only has to supply the activity module and the session
     * client, as VideoActivity.onCreate does.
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
     * Each setter rejects null at once, so build() can only see null for inputs that were never
     * set.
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
}

/*
 * Dagger component that wires the objects of the recorder screen. initialize builds one provider
 * per dependency. Values taken from VideoActivityComponent are wrapped so that a null return
 * throws NullPointerException, and most module-made objects are wrapped in ScopedProvider so each
 * component creates them once. The providers are built in dependency order, because each factory
 * receives providers created before it. inject hands the session, overlay manager, clip manager,
 * RecorderTracker and self timer providers to a VideoRecordFragment, and Builder requires both the
 * module and the parent component before build.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerRecorderComponent extends RecorderComponent {
  private Provider<RecorderSessionClient> provideSessionClientProvider;
  private Provider<UISettings> getUISettingsProvider;
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private Provider<Recorder9> provideRecorderProvider;
  private Provider<ProjectConnection> getProjectConnectionProvider;
  private Provider<ClipManager> provideClipManagerProvider;
  private Provider<SharedPreferences> getSharedPreferencesProvider;
  private Provider<RecorderSession> provideSessionProvider;
  private Provider<OverlayManager> provideOverlayManagerProvider;
  private Provider<VideoRecordFragment> provideFragmentProvider;
  private Provider<Tracker> getTrackerProvider;
  private Provider<RecorderTracker> recorderTrackerProvider;
  private Provider<RecorderPrefs> provideRecorderPrefsProvider;
  private Provider<SelfTimerModel> provideSelfTimerProvider;
  private MembersInjector<VideoRecordFragment> videoRecordFragmentMembersInjector;
  
  private DaggerRecorderComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }
  
  public static Builder builder() {  
    return new Builder();
  }
  
  private void initialize(final Builder builder) {  
    // Left unscoped, so every get goes back to the module instead of reusing a first result.
    this.provideSessionClientProvider = RecorderModule_ProvideSessionClientFactory.create(builder.recorderModule);
    // Each dependency from the parent component gets an anonymous Factory that captures the
    // component and calls it on every get. A null is rejected because these component methods are
    // not marked @Nullable.
    this.getUISettingsProvider = new Factory<UISettings>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override public UISettings get() {  
        UISettings provided = videoActivityComponent.getUISettings();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.getProjectOptionsProvider = new Factory<ProjectOptions>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override public ProjectOptions get() {  
        ProjectOptions provided = videoActivityComponent.getProjectOptions();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // ScopedProvider keeps the first result, so there is a single recorder per component.
    this.provideRecorderProvider = ScopedProvider.create(RecorderModule_ProvideRecorderFactory.create(builder.recorderModule));
    this.getProjectConnectionProvider = new Factory<ProjectConnection>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override public ProjectConnection get() {  
        ProjectConnection provided = videoActivityComponent.getProjectConnection();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // The clip manager needs project options and the project connection, so those providers must
    // already exist here.
    this.provideClipManagerProvider = ScopedProvider.create(RecorderModule_ProvideClipManagerFactory.create(builder.recorderModule, getProjectOptionsProvider, getProjectConnectionProvider));
    this.getSharedPreferencesProvider = new Factory<SharedPreferences>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override public SharedPreferences get() {  
        SharedPreferences provided = videoActivityComponent.getSharedPreferences();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // The session takes six providers, including the scoped recorder and clip manager, so it
    // shares those single instances with the other consumers.
    this.provideSessionProvider = ScopedProvider.create(RecorderModule_ProvideSessionFactory.create(builder.recorderModule, provideSessionClientProvider, getUISettingsProvider, getProjectOptionsProvider, provideRecorderProvider, provideClipManagerProvider, getSharedPreferencesProvider));
    this.provideOverlayManagerProvider = ScopedProvider.create(RecorderModule_ProvideOverlayManagerFactory.create(builder.recorderModule));
    // Unscoped: each get asks the module for the fragment again.
    this.provideFragmentProvider = RecorderModule_ProvideFragmentFactory.create(builder.recorderModule);
    this.getTrackerProvider = new Factory<Tracker>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;
      @Override public Tracker get() {  
        Tracker provided = videoActivityComponent.getTracker();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // RecorderTracker is built by its own factory with a no-op members injector, meaning only its
    // constructor receives dependencies.
    this.recorderTrackerProvider = ScopedProvider.create(RecorderTracker_Factory.create(MembersInjectors.<RecorderTracker>noOp(), provideFragmentProvider, provideClipManagerProvider, provideOverlayManagerProvider, getSharedPreferencesProvider, getTrackerProvider, getUISettingsProvider));
    this.provideRecorderPrefsProvider = ScopedProvider.create(RecorderModule_ProvideRecorderPrefsFactory.create(builder.recorderModule, getSharedPreferencesProvider));
    // The self timer depends on the session and the recorder prefs, which are created just above.
    this.provideSelfTimerProvider = ScopedProvider.create(RecorderModule_ProvideSelfTimerFactory.create(builder.recorderModule, provideSessionProvider, provideRecorderPrefsProvider));
    // The fragment's fields come from these five providers; its Fragment superclass needs no
    // injection, hence the no-op parent injector.
    this.videoRecordFragmentMembersInjector = VideoRecordFragment_MembersInjector.create(MembersInjectors.<android.app.Fragment>noOp(), provideSessionProvider, provideOverlayManagerProvider, provideClipManagerProvider, recorderTrackerProvider, provideSelfTimerProvider);
  }
  
  @Override
  public void inject(VideoRecordFragment fragment) {  
    videoRecordFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public UISettings getUISettings() {
    // This goes through the checked factory, so a null from the parent component throws here.
    return getUISettingsProvider.get();
  }

  public static final class Builder {
    private RecorderModule recorderModule;
    private VideoActivityComponent videoActivityComponent;
    
    private Builder() {  
    }
    
    public RecorderComponent build() {  
      // The setters already reject null, so these checks only catch a setter that was never
      // called.
      if (recorderModule == null) {
        throw new IllegalStateException("recorderModule must be set");
      }
      if (videoActivityComponent == null) {
        throw new IllegalStateException("videoActivityComponent must be set");
      }
      return new DaggerRecorderComponent(this);
    }
    
    public Builder recorderModule(RecorderModule recorderModule) {  
      if (recorderModule == null) {
        throw new NullPointerException("recorderModule");
      }
      this.recorderModule = recorderModule;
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

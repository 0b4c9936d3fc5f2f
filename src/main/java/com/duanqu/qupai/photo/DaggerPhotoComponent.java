/*
 * Wires the photo screen's objects together for PhotoComponent. Values owned by
 * VideoActivityComponent are bridged into providers, and PhotoModule factories are wrapped so that
 * some objects are created once per component. inject() fills PhotoFragment from those providers.
 * Builder requires both the module and the parent component before build() creates the graph.
 */
package com.duanqu.qupai.photo;

import android.content.SharedPreferences;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.recorder.RecorderPrefs;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerPhotoComponent extends PhotoComponent {
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private Provider<ProjectConnection> getProjectConnectionProvider;
  private Provider<ClipManager> provideClipManagerProvider;
  private Provider<OverlayManager> provideOverlayManagerProvider;
  private Provider<PhotoFragment> provideFragmentProvider;
  private Provider<SharedPreferences> getSharedPreferencesProvider;
  private Provider<Tracker> getTrackerProvider;
  private Provider<UISettings> getUISettingsProvider;
  private Provider<PhotoRecordTracker> photoRecordTrackerProvider;
  private MembersInjector<PhotoFragment> photoFragmentMembersInjector;
  private Provider<RecorderPrefs> provideRecorderPrefsProvider;

  private DaggerPhotoComponent(Builder builder) {  
    // Only checked when assertions are enabled; Builder.build() already guarantees a non-null
    // builder.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Providers must be assigned in dependency order, because each factory call receives the
   * provider fields that already exist at that point.
   */
  private void initialize(final Builder builder) {  
    // Each bridge keeps the parent component and asks it again on every get(), with no caching. A
    // null value from the parent becomes a NullPointerException.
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
    // ScopedProvider keeps the first instance, so the fragment and PhotoRecordTracker share one
    // ClipManager, built from the parent's ProjectOptions and ProjectConnection.
    this.provideClipManagerProvider = ScopedProvider.create(PhotoModule_ProvideClipManagerFactory.create(builder.photoModule, getProjectOptionsProvider, getProjectConnectionProvider));
    this.provideOverlayManagerProvider = ScopedProvider.create(PhotoModule_ProvideOverlayManagerFactory.create(builder.photoModule));
    // Not scoped, so each get() calls the module again.
    this.provideFragmentProvider = PhotoModule_ProvideFragmentFactory.create(builder.photoModule);
    this.getSharedPreferencesProvider = new Factory<SharedPreferences>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public SharedPreferences get() {
        SharedPreferences provided = videoActivityComponent.getSharedPreferences();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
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
    this.getUISettingsProvider = new Factory<UISettings>() {
      private final VideoActivityComponent videoActivityComponent = builder.videoActivityComponent;

      @Override
      public UISettings get() {
        UISettings provided = videoActivityComponent.getUISettings();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // The no-op members injector means PhotoRecordTracker gets its dependencies only through its
    // constructor, and it is scoped like the clip manager.
    this.photoRecordTrackerProvider = ScopedProvider.create(PhotoRecordTracker_Factory.create(MembersInjectors.<PhotoRecordTracker>noOp(), provideFragmentProvider, provideClipManagerProvider, provideOverlayManagerProvider, getSharedPreferencesProvider, getTrackerProvider, getUISettingsProvider));
    // Injects the shared ClipManager, OverlayManager and PhotoRecordTracker into the fragment; the
    // Fragment superclass gets no field injection.
    this.photoFragmentMembersInjector = PhotoFragment_MembersInjector.create(MembersInjectors.<android.app.Fragment>noOp(), provideClipManagerProvider, provideOverlayManagerProvider, photoRecordTrackerProvider);
    // Scoped, so every getRecorderPrefs() call returns the same RecorderPrefs built from the
    // parent's SharedPreferences.
    this.provideRecorderPrefsProvider = ScopedProvider.create(PhotoModule_ProvideRecorderPrefsFactory.create(builder.photoModule, getSharedPreferencesProvider));
  }

  @Override
  public void inject(PhotoFragment fragment) {
    photoFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public RecorderPrefs getRecorderPrefs() {
    return provideRecorderPrefsProvider.get();
  }

  public static final class Builder {
    private PhotoModule photoModule;
    private VideoActivityComponent videoActivityComponent;
    
    private Builder() {  
    }
    
    /**
     * Both parts are required; a missing one fails here with IllegalStateException rather than
     * later during injection.
     */
    public PhotoComponent build() {
      if (photoModule == null) {
        throw new IllegalStateException("photoModule must be set");
      }
      if (videoActivityComponent == null) {
        throw new IllegalStateException("videoActivityComponent must be set");
      }
      return new DaggerPhotoComponent(this);
    }
    
    /**
     * A null argument is rejected at once with NullPointerException.
     */
    public Builder photoModule(PhotoModule photoModule) {
      if (photoModule == null) {
        throw new NullPointerException("photoModule");
      }
      this.photoModule = photoModule;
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

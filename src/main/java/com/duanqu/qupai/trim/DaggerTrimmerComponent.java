/*
 * Builds the providers that inject a VideoTrimActivity from a TrimmerModule and a
 * VideoSessionClient. initialize creates the providers in dependency order. The activity provider
 * comes first, then the overlay manager and shared preferences, then the tracker that takes those
 * three, and last the members injector that fills the activity. Scoping gives one overlay manager,
 * one preferences object and one tracker per component, while project options are fetched from the
 * client on every get.
 */
package com.duanqu.qupai.trim;

import android.content.SharedPreferences;

import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerTrimmerComponent extends TrimmerComponent {
  private Provider<TrimmerTracker> trimmerTrackerProvider;
  private Provider<SharedPreferences> getSharedPreferencesProvider;
  private Provider<ProjectOptions> getProjectOptionsProvider;
  private MembersInjector<VideoTrimActivity> videoTrimActivityMembersInjector;
  private Provider<VideoTrimActivity> provideActivityProvider;
  private Provider<OverlayManager> provideOverlayManagerProvider;

  private DaggerTrimmerComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // Unscoped, so each get asks the module again.
    this.provideActivityProvider = TrimmerModule_ProvideActivityFactory.create(builder.trimmerModule);
    // Created after provideActivityProvider because the factory captures that provider when it is
    // built. A later assignment would leave the factory holding null.
    this.provideOverlayManagerProvider = ScopedProvider.create(TrimmerModule_ProvideOverlayManagerFactory.create(builder.trimmerModule, provideActivityProvider));
    this.getSharedPreferencesProvider = ScopedProvider.create(TrimmerModule_GetSharedPreferencesFactory.create(builder.trimmerModule));
    // The no-op members injector means nothing is injected into the tracker after it is
    // constructed.
    this.trimmerTrackerProvider = ScopedProvider.create(TrimmerTracker_Factory.create(MembersInjectors.<TrimmerTracker>noOp(), provideActivityProvider, provideOverlayManagerProvider, getSharedPreferencesProvider));
    // Reads the options from the client on each get. It throws instead of passing null, so an
    // activity never receives null project options.
    this.getProjectOptionsProvider = new Factory<ProjectOptions>() {
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;
      @Override public ProjectOptions get() {
        ProjectOptions provided = videoSessionClient.getProjectOptions();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // Wraps the three providers. Each inject call pulls the scoped tracker and overlay manager and
    // fresh project options into the given activity.
    this.videoTrimActivityMembersInjector = VideoTrimActivity_MembersInjector.create(MembersInjectors.noOp(), trimmerTrackerProvider, provideOverlayManagerProvider, getProjectOptionsProvider);
  }

  @Override
  public void inject(VideoTrimActivity videoTrimActivity) {
    videoTrimActivityMembersInjector.injectMembers(videoTrimActivity);
  }

  public static final class Builder {
    private TrimmerModule trimmerModule;
    private VideoSessionClient videoSessionClient;

    private Builder() {
    }

    /**
     * A setter that was never called fails here. Passing null to a setter fails earlier with
     * NullPointerException.
     */
    public TrimmerComponent build() {
      if (trimmerModule == null) {
        throw new IllegalStateException("trimmerModule must be set");
      }
      if (videoSessionClient == null) {
        throw new IllegalStateException("videoSessionClient must be set");
      }
      return new DaggerTrimmerComponent(this);
    }

    public Builder trimmerModule(TrimmerModule trimmerModule) {
      if (trimmerModule == null) {
        throw new NullPointerException("trimmerModule");
      }
      this.trimmerModule = trimmerModule;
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

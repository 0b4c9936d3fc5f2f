/*
 * Dagger Factory that builds the activity's Tracker by calling ActivityTrackerModule.provide with
 * values taken from the client and activity providers. create is the static entry point and wraps
 * the three dependencies in a new factory.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivityTrackerModule_ProvideFactory implements Factory<Tracker> {
  private final ActivityTrackerModule module;
  private final Provider<VideoSessionClient> clientProvider;
  private final Provider<Activity> activityProvider;

  public ActivityTrackerModule_ProvideFactory(
      ActivityTrackerModule module,
      Provider<VideoSessionClient> clientProvider,
      Provider<Activity> activityProvider) {  
    // These null checks run only when Java assertions are enabled.
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert activityProvider != null;
    this.activityProvider = activityProvider;
  }

  @Override
  public Tracker get() {  
    Tracker provided = module.provide(clientProvider.get(), activityProvider.get());
    // The provide method is not marked nullable, so a null result is rejected rather than
    // injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Tracker> create(
      ActivityTrackerModule module,
      Provider<VideoSessionClient> clientProvider,
      Provider<Activity> activityProvider) {  
    return new ActivityTrackerModule_ProvideFactory(module, clientProvider, activityProvider);
  }
}

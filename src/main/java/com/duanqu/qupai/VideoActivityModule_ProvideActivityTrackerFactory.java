/*
 * Builds a VideoActivityTracker for the graph on each get. It reads the parent Tracker from its
 * provider, passes it to VideoActivityModule.provideActivityTracker, and throws a
 * NullPointerException if the module returns null. Nothing is cached here.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.tracking.Tracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoActivityModule_ProvideActivityTrackerFactory implements Factory<VideoActivityTracker> {
  private final VideoActivityModule module;
  private final Provider<Tracker> parentProvider;

  public VideoActivityModule_ProvideActivityTrackerFactory(VideoActivityModule module, Provider<Tracker> parentProvider) {  
    assert module != null;
    this.module = module;
    assert parentProvider != null;
    this.parentProvider = parentProvider;
  }

  @Override
  public VideoActivityTracker get() {  
    // The parent tracker is fetched first, so a failure building it surfaces here before the
    // module runs.
    VideoActivityTracker provided = module.provideActivityTracker(parentProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<VideoActivityTracker> create(VideoActivityModule module, Provider<Tracker> parentProvider) {  
    return new VideoActivityModule_ProvideActivityTrackerFactory(module, parentProvider);
  }
}

/*
 * Fills VideoActivity's injected fields. It first runs the injector for the Activity supertype and
 * then assigns _Tracker from its provider, which is why _Tracker must be reachable from this
 * package.
 */
package com.duanqu.qupai;

import android.app.Activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoActivity_MembersInjector implements MembersInjector<VideoActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<VideoActivityTracker> _TrackerProvider;

  public VideoActivity_MembersInjector(
      MembersInjector<Activity> supertypeInjector,
      Provider<VideoActivityTracker> _TrackerProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;
  }

  @Override
  public void injectMembers(VideoActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype goes first so that the subclass field is set last.
    supertypeInjector.injectMembers(instance);
    instance._Tracker = _TrackerProvider.get();
  }

  public static MembersInjector<VideoActivity> create(
      MembersInjector<Activity> supertypeInjector,
      Provider<VideoActivityTracker> _TrackerProvider) {
    return new VideoActivity_MembersInjector(supertypeInjector, _TrackerProvider);
  }
}

/*
 * Dagger factory for TrimmerTracker. It builds the tracker through its constructor with the
 * activity, overlay manager and preferences from three providers. It then runs the members
 * injector on the new instance before handing it out.
 */
package com.duanqu.qupai.trim;

import android.content.SharedPreferences;

import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrimmerTracker_Factory implements Factory<TrimmerTracker> {
  private final MembersInjector<TrimmerTracker> membersInjector;
  private final Provider<VideoTrimActivity> activityProvider;
  private final Provider<OverlayManager> omProvider;
  private final Provider<SharedPreferences> prefsProvider;

  /**
   * All four dependencies are required; the asserts catch a null only when assertions are enabled.
   */
  public TrimmerTracker_Factory(MembersInjector<TrimmerTracker> membersInjector, Provider<VideoTrimActivity> activityProvider, Provider<OverlayManager> omProvider, Provider<SharedPreferences> prefsProvider) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert activityProvider != null;
    this.activityProvider = activityProvider;
    assert omProvider != null;
    this.omProvider = omProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public TrimmerTracker get() {  
    TrimmerTracker instance = new TrimmerTracker(activityProvider.get(), omProvider.get(), prefsProvider.get());
    // Field and method injection run after construction, so they see an object whose constructor
    // has already finished.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<TrimmerTracker> create(MembersInjector<TrimmerTracker> membersInjector, Provider<VideoTrimActivity> activityProvider, Provider<OverlayManager> omProvider, Provider<SharedPreferences> prefsProvider) {  
    return new TrimmerTracker_Factory(membersInjector, activityProvider, omProvider, prefsProvider);
  }
}

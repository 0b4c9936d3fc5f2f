/*
 * Supplies EditorTracker objects for dependency injection. get() builds one from the fragment and
 * parent-tracker providers, then runs the members injector on it before returning. Any field
 * injection therefore happens only after the constructor, and the tutorial it creates, have
 * finished.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditorTracker_Factory implements Factory<EditorTracker> {
  private final MembersInjector<EditorTracker> membersInjector;
  private final Provider<Fragment> fragmentProvider;
  private final Provider<Tracker> trackerProvider;
  
  public EditorTracker_Factory(MembersInjector<EditorTracker> membersInjector, Provider<Fragment> fragmentProvider, Provider<Tracker> trackerProvider) {    
    // Null checks apply only when assertions are enabled.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert fragmentProvider != null;
    this.fragmentProvider = fragmentProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public EditorTracker get() {    
    EditorTracker instance = new EditorTracker(fragmentProvider.get(), trackerProvider.get());
    // Field injection must follow construction because the instance has to exist first.
    // Constructor code therefore cannot rely on injected members.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<EditorTracker> create(MembersInjector<EditorTracker> membersInjector, Provider<Fragment> fragmentProvider, Provider<Tracker> trackerProvider) {    
    return new EditorTracker_Factory(membersInjector, fragmentProvider, trackerProvider);
  }
}

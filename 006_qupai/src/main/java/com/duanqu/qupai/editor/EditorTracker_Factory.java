/*
 * Builds EditorTracker instances for Dagger. get() takes a fragment and a parent Tracker from the
 * providers, calls the constructor, and then runs the members injector on the new object before
 * returning it.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditorTracker_Factory implements Factory<EditorTracker> {
  private final MembersInjector<EditorTracker> membersInjector;
  private final Provider<VideoEditFragment2> fragmentProvider;
  private final Provider<Tracker> trackerProvider;
  
  public EditorTracker_Factory(
      MembersInjector<EditorTracker> membersInjector,
      Provider<VideoEditFragment2> fragmentProvider,
      Provider<Tracker> trackerProvider) {  
    // Java asserts run only when assertions are enabled; otherwise a null provider surfaces later,
    // in get().
    assert membersInjector != null;
    this.membersInjector = membersInjector;  
    assert fragmentProvider != null;
    this.fragmentProvider = fragmentProvider;  
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public EditorTracker get() {  
    EditorTracker instance =
        new EditorTracker(fragmentProvider.get(), trackerProvider.get());
    // Member injection runs after construction, so injected fields are not yet set while the
    // constructor runs.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<EditorTracker> create(
      MembersInjector<EditorTracker> membersInjector,
      Provider<VideoEditFragment2> fragmentProvider,
      Provider<Tracker> trackerProvider) {  
    return new EditorTracker_Factory(membersInjector, fragmentProvider, trackerProvider);
  }
}

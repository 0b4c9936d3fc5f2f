/*
 * Dagger factory for ProjectExplorerTracker. get pulls a fragment and a tracker from their
 * providers and constructs the tracker from them. It then runs the members injector on the new
 * instance. Each call returns a new instance; any scoping is left to whatever wraps the factory.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProjectExplorerTracker_Factory implements Factory<ProjectExplorerTracker> {
  private final MembersInjector<ProjectExplorerTracker> membersInjector;
  private final Provider<ProjectExplorerFragment> fragmentProvider;
  private final Provider<Tracker> trackerProvider;

  public ProjectExplorerTracker_Factory(
      MembersInjector<ProjectExplorerTracker> membersInjector,
      Provider<ProjectExplorerFragment> fragmentProvider,
      Provider<Tracker> trackerProvider) {
    // These checks run only with assertions enabled; otherwise a null provider is stored and fails
    // later inside get.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert fragmentProvider != null;
    this.fragmentProvider = fragmentProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public ProjectExplorerTracker get() {
    ProjectExplorerTracker instance =
        new ProjectExplorerTracker(fragmentProvider.get(), trackerProvider.get());
    // Member injection runs after the constructor, so constructor code cannot see injected fields.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that simply forwards to the constructor.
   */
  public static Factory<ProjectExplorerTracker> create(
      MembersInjector<ProjectExplorerTracker> membersInjector,
      Provider<ProjectExplorerFragment> fragmentProvider,
      Provider<Tracker> trackerProvider) {
    return new ProjectExplorerTracker_Factory(membersInjector, fragmentProvider, trackerProvider);
  }
}

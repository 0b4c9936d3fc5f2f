/*
 * Fills ProjectExplorerFragment's injected fields. injectMembers first runs the Fragment supertype
 * injector, then takes a ProjectClient and a DraftTracker from their providers and assigns them to
 * the package-visible fields. Each provider is asked once per injection, so whether instances are
 * shared, such as the per-fragment ProjectClient, depends on the provider.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProjectExplorerFragment_MembersInjector implements MembersInjector<ProjectExplorerFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<ProjectClient> _ProjectClientProvider;
  private final Provider<DraftTracker> _TrackerProvider;

  public ProjectExplorerFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<ProjectClient> _ProjectClientProvider,
      Provider<DraftTracker> _TrackerProvider) {  
    // These asserts check only when assertions are enabled. Otherwise a null provider is stored
    // and fails later, inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _ProjectClientProvider != null;
    this._ProjectClientProvider = _ProjectClientProvider;
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;
  }

  @Override
  public void injectMembers(ProjectExplorerFragment instance) {  
    // A null target is rejected before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance._ProjectClient = _ProjectClientProvider.get();
    instance._Tracker = _TrackerProvider.get();
  }

  /**
   * Static factory equivalent to the constructor, with the same three dependencies.
   */
  public static MembersInjector<ProjectExplorerFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<ProjectClient> _ProjectClientProvider,
      Provider<DraftTracker> _TrackerProvider) {  
    return new ProjectExplorerFragment_MembersInjector(supertypeInjector, _ProjectClientProvider, _TrackerProvider);
  }
}

/*
 * Fills the fragment's two package-private injected fields from providers each time injectMembers
 * runs. The supertype injector and the two providers are fixed at construction, either directly or
 * through create.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import com.duanqu.qupai.media.android.ProjectPlayerControl;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected members of ProjectExplorerFragment: the supertype's members first, then
 * _Player and _ProjectClient.
 */
public final class ProjectExplorerFragment_MembersInjector implements MembersInjector<ProjectExplorerFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<ProjectPlayerControl> _PlayerProvider;
  private final Provider<ProjectClient> _ProjectClientProvider;

  public ProjectExplorerFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<ProjectPlayerControl> _PlayerProvider,
      Provider<ProjectClient> _ProjectClientProvider) {  
    // These asserts only run when assertions are enabled; otherwise a null argument fails later,
    // inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert _PlayerProvider != null;
    this._PlayerProvider = _PlayerProvider;
    assert _ProjectClientProvider != null;
    this._ProjectClientProvider = _ProjectClientProvider;  
  }

  @Override
  public void injectMembers(ProjectExplorerFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Members of the Fragment supertype are set first, then the subclass fields, each from its
    // provider's current get().
    supertypeInjector.injectMembers(instance);
    instance._Player = _PlayerProvider.get();
    instance._ProjectClient = _ProjectClientProvider.get();
  }

  /**
   * Same as calling the constructor with these three arguments.
   */
  public static MembersInjector<ProjectExplorerFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<ProjectPlayerControl> _PlayerProvider,
      Provider<ProjectClient> _ProjectClientProvider) {  
    return new ProjectExplorerFragment_MembersInjector(supertypeInjector, _PlayerProvider, _ProjectClientProvider);
  }
}

package com.duanqu.qupai.editor;

import android.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected members of ProjectExplorerFragment: the supertype's members first, then
 * _ProjectClient.
 */
public final class ProjectExplorerFragment_MembersInjector implements MembersInjector<ProjectExplorerFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<ProjectClient> _ProjectClientProvider;

  public ProjectExplorerFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<ProjectClient> _ProjectClientProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert _ProjectClientProvider != null;
    this._ProjectClientProvider = _ProjectClientProvider;  
  }

  /**
   * A null target fails at once instead of being skipped.
   */
  @Override
  public void injectMembers(ProjectExplorerFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each injection asks the provider again, so whether the instance is shared depends on the
    // provider's scope.
    instance._ProjectClient = _ProjectClientProvider.get();
  }

  public static MembersInjector<ProjectExplorerFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<ProjectClient> _ProjectClientProvider) {  
    return new ProjectExplorerFragment_MembersInjector(supertypeInjector, _ProjectClientProvider);
  }
}

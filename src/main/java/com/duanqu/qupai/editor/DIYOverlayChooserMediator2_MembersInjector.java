/*
 * Dagger members injector for DIYOverlayChooserMediator2. It holds a Provider of
 * AssetRepositoryClient, and injectMembers sets the instance's _Repo field to the provider's
 * current result. It is obtained through create or the constructor, and a null instance is
 * rejected with a NullPointerException.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepositoryClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DIYOverlayChooserMediator2_MembersInjector
    implements MembersInjector<DIYOverlayChooserMediator2> {
  private final Provider<AssetRepositoryClient> _RepoProvider;

  public DIYOverlayChooserMediator2_MembersInjector(
      Provider<AssetRepositoryClient> _RepoProvider) {  
    // The assert runs only when assertions are enabled, so a null provider otherwise fails later
    // at get.
    assert _RepoProvider != null;
    this._RepoProvider = _RepoProvider;
  }

  @Override
  public void injectMembers(DIYOverlayChooserMediator2 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._Repo = _RepoProvider.get();
  }

  public static MembersInjector<DIYOverlayChooserMediator2> create(
      Provider<AssetRepositoryClient> _RepoProvider) {    
    return new DIYOverlayChooserMediator2_MembersInjector(_RepoProvider);
  }
}

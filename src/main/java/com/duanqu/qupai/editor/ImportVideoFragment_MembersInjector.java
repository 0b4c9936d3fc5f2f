/*
 * Fills ImportVideoFragment's tracker field. It runs the Fragment supertype injector first, then
 * assigns a DraftTracker taken from the provider on each call.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ImportVideoFragment_MembersInjector implements MembersInjector<ImportVideoFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<DraftTracker> _TrackerProvider;

  public ImportVideoFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<DraftTracker> _TrackerProvider) {  
    // Checked only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;
  }

  @Override
  public void injectMembers(ImportVideoFragment instance) {  
    // Fails fast on a null target, before either injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance._Tracker = _TrackerProvider.get();
  }

  public static MembersInjector<ImportVideoFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<DraftTracker> _TrackerProvider) {  
    return new ImportVideoFragment_MembersInjector(supertypeInjector, _TrackerProvider);
  }
}

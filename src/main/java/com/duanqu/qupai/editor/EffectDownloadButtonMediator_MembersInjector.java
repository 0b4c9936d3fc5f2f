/*
 * Fills the fields of an EffectDownloadButtonMediator for Dagger. injectMembers first runs the
 * RecyclerView.ViewHolder supertype injector, then sets _Edit and _Tracker from their providers.
 */
package com.duanqu.qupai.editor;

import android.support.v7.widget.RecyclerView;

import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EffectDownloadButtonMediator_MembersInjector implements MembersInjector<EffectDownloadButtonMediator> {
  private final MembersInjector<RecyclerView.ViewHolder> supertypeInjector;
  private final Provider<EditorSession> _EditProvider;
  private final Provider<Tracker> _TrackerProvider;
  
  public EffectDownloadButtonMediator_MembersInjector(
      MembersInjector<RecyclerView.ViewHolder> supertypeInjector,
      Provider<EditorSession> _EditProvider,
      Provider<Tracker> _TrackerProvider) {  
    // These asserts take effect only with assertions enabled; otherwise a null provider fails at
    // injection time.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert _EditProvider != null;
    this._EditProvider = _EditProvider;  
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;
  }

  @Override
  public void injectMembers(EffectDownloadButtonMediator instance) {  
    // A null instance is rejected with an explicit message rather than failing on the first field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // The supertype is injected first, so the ViewHolder part is complete before this class's own
    // fields are set.
    supertypeInjector.injectMembers(instance);
    instance._Edit = _EditProvider.get();  
    instance._Tracker = _TrackerProvider.get();
  }

  public static MembersInjector<EffectDownloadButtonMediator> create(
      MembersInjector<RecyclerView.ViewHolder> supertypeInjector,
      Provider<EditorSession> _EditProvider,
      Provider<Tracker> _TrackerProvider) {  
    return new EffectDownloadButtonMediator_MembersInjector(supertypeInjector, _EditProvider, _TrackerProvider);
  }
}

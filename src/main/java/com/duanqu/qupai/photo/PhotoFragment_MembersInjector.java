/*
 * Fills the three injected fields of PhotoFragment using Dagger providers. It runs the Fragment
 * supertype injector first, then sets clipManager, _OverlayManager and _Tracker, calling each
 * provider once per injection. The constructor's asserts check the providers only when assertions
 * are enabled. create is a static factory around the constructor.
 */
package com.duanqu.qupai.photo;

import android.app.Fragment;

import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PhotoFragment_MembersInjector implements MembersInjector<PhotoFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<ClipManager> clipManagerProvider;
  private final Provider<OverlayManager> _OverlayManagerProvider;
  private final Provider<PhotoRecordTracker> _TrackerProvider;

  public PhotoFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<ClipManager> clipManagerProvider,
      Provider<OverlayManager> _OverlayManagerProvider,
      Provider<PhotoRecordTracker> _TrackerProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert clipManagerProvider != null;
    this.clipManagerProvider = clipManagerProvider;
    assert _OverlayManagerProvider != null;
    this._OverlayManagerProvider = _OverlayManagerProvider;
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;
  }

  @Override
  public void injectMembers(PhotoFragment instance) {  
    // A null fragment is rejected explicitly rather than failing on the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype injector runs first, so any base-class fields are set before the fragment's
    // own.
    supertypeInjector.injectMembers(instance);
    instance.clipManager = clipManagerProvider.get();
    instance._OverlayManager = _OverlayManagerProvider.get();
    instance._Tracker = _TrackerProvider.get();
  }

  public static MembersInjector<PhotoFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<ClipManager> clipManagerProvider,
      Provider<OverlayManager> _OverlayManagerProvider,
      Provider<PhotoRecordTracker> _TrackerProvider) {  
    return new PhotoFragment_MembersInjector(supertypeInjector, clipManagerProvider, _OverlayManagerProvider, _TrackerProvider);
  }
}

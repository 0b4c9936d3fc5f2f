/*
 * Dagger members injector that fills the five package-visible injected fields of
 * VideoRecordFragment. The providers are captured once, at construction. injectMembers runs the
 * Fragment supertype injector first and then takes one value from each provider into the matching
 * field, in declaration order.
 */
package com.duanqu.qupai.recorder;

import android.app.Fragment;

import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoRecordFragment_MembersInjector implements MembersInjector<VideoRecordFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<RecorderSession> _MediatorProvider;
  private final Provider<OverlayManager> _OverlayManagerProvider;
  private final Provider<ClipManager> _ClipManagerProvider;
  private final Provider<RecorderTracker> _TrackerProvider;
  private final Provider<SelfTimerModel> _SelfTimerProvider;

  public VideoRecordFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<RecorderSession> _MediatorProvider,
      Provider<OverlayManager> _OverlayManagerProvider,
      Provider<ClipManager> _ClipManagerProvider,
      Provider<RecorderTracker> _TrackerProvider,
      Provider<SelfTimerModel> _SelfTimerProvider) {  
    // These checks run only when the JVM has assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert _MediatorProvider != null;
    this._MediatorProvider = _MediatorProvider;  
    assert _OverlayManagerProvider != null;
    this._OverlayManagerProvider = _OverlayManagerProvider;  
    assert _ClipManagerProvider != null;
    this._ClipManagerProvider = _ClipManagerProvider;  
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;  
    assert _SelfTimerProvider != null;
    this._SelfTimerProvider = _SelfTimerProvider;
  }

  @Override
  public void injectMembers(VideoRecordFragment instance) {  
    // A null fragment is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);  
    // Each get call goes back to the provider, so whether the fragment receives a shared or a
    // fresh object depends on the provider's scope, not on this class.
    instance._Mediator = _MediatorProvider.get();  
    instance._OverlayManager = _OverlayManagerProvider.get();  
    instance._ClipManager = _ClipManagerProvider.get();  
    instance._Tracker = _TrackerProvider.get();  
    instance._SelfTimer = _SelfTimerProvider.get();
  }

  /**
   * Static factory equivalent to the constructor, taking the same providers in the same order.
   */
  public static MembersInjector<VideoRecordFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<RecorderSession> _MediatorProvider,
      Provider<OverlayManager> _OverlayManagerProvider,
      Provider<ClipManager> _ClipManagerProvider,
      Provider<RecorderTracker> _TrackerProvider,
      Provider<SelfTimerModel> _SelfTimerProvider) {  
    return new VideoRecordFragment_MembersInjector(
        supertypeInjector, _MediatorProvider, _OverlayManagerProvider, _ClipManagerProvider, _TrackerProvider, _SelfTimerProvider);
  }
}

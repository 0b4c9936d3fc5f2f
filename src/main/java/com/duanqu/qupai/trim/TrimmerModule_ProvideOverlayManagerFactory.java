/*
 * Dagger factory for the trim page's OverlayManager. On get it first resolves the activity through
 * its provider, then passes it to TrimmerModule.provideOverlayManager, rejecting a null result.
 */
package com.duanqu.qupai.trim;

import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrimmerModule_ProvideOverlayManagerFactory implements Factory<OverlayManager> {
  private final TrimmerModule module;
  private final Provider<VideoTrimActivity> activityProvider;

  public TrimmerModule_ProvideOverlayManagerFactory(TrimmerModule module, Provider<VideoTrimActivity> activityProvider) {  
    assert module != null;
    this.module = module;
    assert activityProvider != null;
    this.activityProvider = activityProvider;
  }

  @Override
  public OverlayManager get() {  
    // Each get builds a new OverlayManager through the module; any reuse within the activity's
    // scope comes from how the component wraps this factory.
    OverlayManager provided = module.provideOverlayManager(activityProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<OverlayManager> create(TrimmerModule module, Provider<VideoTrimActivity> activityProvider) {  
    return new TrimmerModule_ProvideOverlayManagerFactory(module, activityProvider);
  }
}

/*
 * Fills the injected fields of a DubbingFragment: Fragment's members through supertypeInjector,
 * then _Player and _Session from their providers. One injector instance serves every fragment
 * passed to it.
 */
package com.duanqu.qupai.editor.dubbing;

import android.app.Fragment;

import com.duanqu.qupai.media.android.ProjectPlayerControl;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DubbingFragment_MembersInjector implements MembersInjector<DubbingFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<ProjectPlayerControl> _PlayerProvider;
  private final Provider<DubbingSession> _SessionProvider;

  public DubbingFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<ProjectPlayerControl> _PlayerProvider, Provider<DubbingSession> _SessionProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _PlayerProvider != null;
    this._PlayerProvider = _PlayerProvider;
    assert _SessionProvider != null;
    this._SessionProvider = _SessionProvider;
  }

  @Override
  public void injectMembers(DubbingFragment instance) {  
    // A null fragment fails at once, before any field is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members go first, so the DubbingFragment fields are set last.
    supertypeInjector.injectMembers(instance);
    // Each injection asks the providers again, so whether fragments share a player or a session
    // depends on the providers.
    instance._Player = _PlayerProvider.get();
    instance._Session = _SessionProvider.get();
  }

  public static MembersInjector<DubbingFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<ProjectPlayerControl> _PlayerProvider, Provider<DubbingSession> _SessionProvider) {  
    return new DubbingFragment_MembersInjector(supertypeInjector, _PlayerProvider, _SessionProvider);
  }
}

/*
 * Dagger members injector for RenderProgressActivity. It runs the Activity supertype injector
 * first, then assigns a RenderSession from its provider to the activity's _Session field.
 */
package com.duanqu.qupai.ui.render;

import android.app.Activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RenderProgressActivity_MembersInjector implements MembersInjector<RenderProgressActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<RenderSession> _SessionProvider;

  public RenderProgressActivity_MembersInjector(MembersInjector<Activity> supertypeInjector, Provider<RenderSession> _SessionProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _SessionProvider != null;
    this._SessionProvider = _SessionProvider;
  }

  @Override
  public void injectMembers(RenderProgressActivity instance) {
    // Injecting into null fails at once with a message, instead of later at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    // A direct field write, which works only because _Session is not private.
    instance._Session = _SessionProvider.get();
  }

  public static MembersInjector<RenderProgressActivity> create(MembersInjector<Activity> supertypeInjector, Provider<RenderSession> _SessionProvider) {    
    return new RenderProgressActivity_MembersInjector(supertypeInjector, _SessionProvider);
  }
}

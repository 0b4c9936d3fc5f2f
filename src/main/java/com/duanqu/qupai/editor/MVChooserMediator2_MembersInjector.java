/*
 * Dagger-style members injector for MVChooserMediator2. It first runs the EditParticipant injector
 * for inherited fields, then assigns _Session and provider from their Providers. create is the
 * static factory that builds it from the three dependencies.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepositoryClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MVChooserMediator2_MembersInjector implements MembersInjector<MVChooserMediator2> {
  private final MembersInjector<EditParticipant> supertypeInjector;
  private final Provider<EditorSession> _SessionProvider;
  private final Provider<AssetRepositoryClient> providerProvider;

  public MVChooserMediator2_MembersInjector(MembersInjector<EditParticipant> supertypeInjector,
      Provider<EditorSession> _SessionProvider,
      Provider<AssetRepositoryClient> providerProvider) {  
    // These assert checks run only when Java assertions are enabled, so with assertions off a null
    // argument is stored without error.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _SessionProvider != null;
    this._SessionProvider = _SessionProvider;
    assert providerProvider != null;
    this.providerProvider = providerProvider;
  }

  @Override
  public void injectMembers(MVChooserMediator2 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection; whether each call returns a new or a shared instance
    // depends on the provider's binding.
    instance._Session = _SessionProvider.get();
    instance.provider = providerProvider.get();
  }

  public static MembersInjector<MVChooserMediator2> create(MembersInjector<EditParticipant> supertypeInjector,
      Provider<EditorSession> _SessionProvider, Provider<AssetRepositoryClient> providerProvider) {  
      return new MVChooserMediator2_MembersInjector(supertypeInjector, _SessionProvider, providerProvider);
  }

}

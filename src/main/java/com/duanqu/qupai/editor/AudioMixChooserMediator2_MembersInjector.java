/*
 * Dagger members injector for AudioMixChooserMediator2. It first runs the EditParticipant
 * supertype injector, then fills _Session and _Repo from their providers. create is the factory.
 * The constructor's non-null asserts only run when assertions are enabled.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepositoryClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioMixChooserMediator2_MembersInjector implements MembersInjector<AudioMixChooserMediator2> {
  private final MembersInjector<EditParticipant> supertypeInjector;
  private final Provider<EditorSession> _SessionProvider;
  private final Provider<AssetRepositoryClient> _RepoProvider;

  public AudioMixChooserMediator2_MembersInjector(MembersInjector<EditParticipant> supertypeInjector, Provider<EditorSession> _SessionProvider, Provider<AssetRepositoryClient> _RepoProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _SessionProvider != null;
    this._SessionProvider = _SessionProvider;
    assert _RepoProvider != null;
    this._RepoProvider = _RepoProvider;
  }

  @Override
  public void injectMembers(AudioMixChooserMediator2 instance) {  
    // A null instance fails right away with a message, before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are injected first, so EditParticipant's members are set before this
    // class's own fields.
    supertypeInjector.injectMembers(instance);
    // Each injection calls get() on the providers, so the provider's scope decides whether
    // instances are shared.
    instance._Session = _SessionProvider.get();
    instance._Repo = _RepoProvider.get();
  }

  public static MembersInjector<AudioMixChooserMediator2> create(MembersInjector<EditParticipant> supertypeInjector, Provider<EditorSession> _SessionProvider, Provider<AssetRepositoryClient> _RepoProvider) {  
      return new AudioMixChooserMediator2_MembersInjector(supertypeInjector, _SessionProvider, _RepoProvider);
  }
}

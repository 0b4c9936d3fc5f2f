/*
 * Supplies EditorSession objects for dependency injection. The five providers are stored at
 * construction, and each get() call pulls one value from every provider and passes them to the
 * EditorSession constructor. Nothing is cached here, so whether callers share a session depends on
 * the providers and scope wrapped around this factory.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.media.android.ProjectPlayerControl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditorSession_Factory implements Factory<EditorSession> {
  private final Provider<Fragment> fragmentProvider;
  private final Provider<ProjectPlayerControl> playerProvider;
  private final Provider<AssetRepository> repoProvider;
  private final Provider<PageNavigator> navProvider;
  private final Provider<ProjectClient> clientProvider;
  
  public EditorSession_Factory(Provider<Fragment> fragmentProvider, Provider<ProjectPlayerControl> playerProvider, Provider<AssetRepository> repoProvider, Provider<PageNavigator> navProvider, Provider<ProjectClient> clientProvider) {    
    // These asserts reject a null provider only when assertions are enabled; otherwise the null is
    // stored and fails later inside get().
    assert fragmentProvider != null;
    this.fragmentProvider = fragmentProvider;
    assert playerProvider != null;
    this.playerProvider = playerProvider;
    assert repoProvider != null;
    this.repoProvider = repoProvider;
    assert navProvider != null;
    this.navProvider = navProvider;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  @Override
  public EditorSession get() {    
    // Argument order must match the EditorSession constructor: fragment, player control, asset
    // repository, navigator, project client.
    return new EditorSession(fragmentProvider.get(), playerProvider.get(), repoProvider.get(), navProvider.get(), clientProvider.get());
  }

  /**
   * Static entry point that simply wraps the constructor, with the same non-null expectation on
   * every provider.
   */
  public static Factory<EditorSession> create(Provider<Fragment> fragmentProvider, Provider<ProjectPlayerControl> playerProvider, Provider<AssetRepository> repoProvider, Provider<PageNavigator> navProvider, Provider<ProjectClient> clientProvider) {    
    return new EditorSession_Factory(fragmentProvider, playerProvider, repoProvider, navProvider, clientProvider);
  }
}

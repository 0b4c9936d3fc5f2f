/*
 * Builds DubbingSession instances for Dagger: each get() creates a new session from one instance
 * pulled from each of the three providers, in constructor order. Because the session constructor
 * registers itself with the session client, every get() rebinds that client to the newest session.
 * The provider null checks are assertions, so they run only when Java assertions are enabled.
 */
package com.duanqu.qupai.editor.dubbing;

import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.media.android.ProjectPlayerControl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DubbingSession_Factory implements Factory<DubbingSession> {
  private final Provider<DubbingSessionClient> session_clientProvider;private final Provider<ProjectClient> clientProvider;private final Provider<ProjectPlayerControl> playerProvider;
  
  public DubbingSession_Factory(Provider<DubbingSessionClient> session_clientProvider, Provider<ProjectClient> clientProvider, Provider<ProjectPlayerControl> playerProvider) {  

    assert session_clientProvider != null;
    this.session_clientProvider = session_clientProvider;assert clientProvider != null;
    this.clientProvider = clientProvider;assert playerProvider != null;
    this.playerProvider = playerProvider;}

  @Override
  public DubbingSession get() {
     
    return new DubbingSession(
    
        session_clientProvider.get(), clientProvider.get(), playerProvider.get()
    );
  }
  
  public static Factory<DubbingSession> create(Provider<DubbingSessionClient> session_clientProvider, Provider<ProjectClient> clientProvider, Provider<ProjectPlayerControl> playerProvider) {  
    return new DubbingSession_Factory(session_clientProvider, clientProvider, playerProvider);
  }
}

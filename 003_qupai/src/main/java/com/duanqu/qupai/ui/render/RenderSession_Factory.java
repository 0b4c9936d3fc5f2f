/*
 * Dagger factory that builds a RenderSession. It holds one Provider for each constructor argument.
 * Every call to get() builds a new session from whatever those providers return at that moment.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.stage.android.StageHost;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RenderSession_Factory implements Factory<RenderSession> {
  private final Provider<WorkspaceClient> wsProvider;
  
  private final Provider<ProjectConnection> connProvider;
  
  private final Provider<ProjectClient> clientProvider;
  
  private final Provider<RenderRequest> requestProvider;
  
  private final Provider<RenderTaskManager> task_manProvider;
  
  private final Provider<StageHost> stage_hostProvider;

  public RenderSession_Factory(Provider<WorkspaceClient> wsProvider,
      Provider<ProjectConnection> connProvider,
      Provider<ProjectClient> clientProvider,
      Provider<RenderRequest> requestProvider,
      Provider<RenderTaskManager> task_manProvider,
      Provider<StageHost> stage_hostProvider) {  
    // These null checks run only when the JVM has assertions enabled. Otherwise a null provider
    // fails later, in get().
    assert wsProvider != null;
    this.wsProvider = wsProvider;
    assert connProvider != null;
    this.connProvider = connProvider;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert requestProvider != null;
    this.requestProvider = requestProvider;
    assert task_manProvider != null;
    this.task_manProvider = task_manProvider;
    assert stage_hostProvider != null;
    this.stage_hostProvider = stage_hostProvider;
  }

  @Override
  public RenderSession get() {    
    // The providers are queried in constructor parameter order. Scoping lives in the providers
    // themselves, so this method adds no caching.
    return new RenderSession(wsProvider.get(), connProvider.get(), clientProvider.get(), requestProvider.get(), task_manProvider.get(), stage_hostProvider.get());
  }

  public static Factory<RenderSession> create(Provider<WorkspaceClient> wsProvider,
      Provider<ProjectConnection> connProvider,
      Provider<ProjectClient> clientProvider,
      Provider<RenderRequest> requestProvider,
      Provider<RenderTaskManager> task_manProvider,
      Provider<StageHost> stage_hostProvider) {    
    // Static entry point that the generated component uses in place of the constructor.
    return new RenderSession_Factory(wsProvider, connProvider, clientProvider, requestProvider, task_manProvider, stage_hostProvider);
  }
}

/*
 * Builds RenderSession instances for dependency injection. It holds one provider per constructor
 * argument and asks every provider for a value on each get. A factory comes either from the public
 * constructor or from the static create method, which only calls that constructor.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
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
  private final Provider<VideoSessionCreateInfo> create_infoProvider;

  /**
   * The asserts run only when the JVM has assertions enabled. Otherwise a null provider is stored
   * and fails later, inside get.
   */
  public RenderSession_Factory(Provider<WorkspaceClient> wsProvider, Provider<ProjectConnection> connProvider, Provider<ProjectClient> clientProvider, Provider<RenderRequest> requestProvider, Provider<RenderTaskManager> task_manProvider, Provider<StageHost> stage_hostProvider, Provider<VideoSessionCreateInfo> create_infoProvider) {  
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
    assert create_infoProvider != null;
    this.create_infoProvider = create_infoProvider;  
  }

  @Override
  public RenderSession get() {    
    // Each call asks every provider for a value, in the RenderSession constructor's parameter
    // order, and returns a new session. Whether those values are shared between sessions depends
    // on the providers.
    return new RenderSession(wsProvider.get(), connProvider.get(), clientProvider.get(), requestProvider.get(), task_manProvider.get(), stage_hostProvider.get(), create_infoProvider.get());  
  }

  /**
   * Static entry point that returns a new factory for the given providers.
   */
  public static Factory<RenderSession> create(Provider<WorkspaceClient> wsProvider, Provider<ProjectConnection> connProvider, Provider<ProjectClient> clientProvider, Provider<RenderRequest> requestProvider, Provider<RenderTaskManager> task_manProvider, Provider<StageHost> stage_hostProvider, Provider<VideoSessionCreateInfo> create_infoProvider) {    
    return new RenderSession_Factory(wsProvider, connProvider, clientProvider, requestProvider, task_manProvider, stage_hostProvider, create_infoProvider);  
  }

}

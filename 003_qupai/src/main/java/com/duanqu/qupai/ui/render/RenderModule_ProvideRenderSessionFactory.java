/*
 * Adapter through which the component gets a RenderSession: it holds the module and six providers,
 * and each get pulls one value from every provider in parameter order and passes them to
 * RenderModule.provideRenderSession.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.stage.android.StageHost;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RenderModule_ProvideRenderSessionFactory implements Factory<RenderSession> {
  private final RenderModule module;
  private final Provider<WorkspaceClient> wsProvider;
  private final Provider<ProjectConnection> connProvider;
  private final Provider<ProjectClient> clientProvider;
  private final Provider<RenderRequest> requestProvider;
  private final Provider<RenderTaskManager> task_manProvider;
  private final Provider<StageHost> stage_hostProvider;

  /**
   * These null checks run only when the JVM has assertions enabled; otherwise the arguments are
   * stored without checking.
   */
  public RenderModule_ProvideRenderSessionFactory(RenderModule module, Provider<WorkspaceClient> wsProvider, Provider<ProjectConnection> connProvider, Provider<ProjectClient> clientProvider, Provider<RenderRequest> requestProvider, Provider<RenderTaskManager> task_manProvider, Provider<StageHost> stage_hostProvider) {  
    assert module != null;
    this.module = module;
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

  /**
   * Not cached: each call asks the module for a new session, so sharing one instance relies on the
   * ScopedProvider the component wraps around this factory. Providers are read left to right, so
   * if the workspace provider throws, none of the later values are created.
   */
  @Override
  public RenderSession get() {  
    RenderSession provided = module.provideRenderSession(wsProvider.get(), connProvider.get(), clientProvider.get(), requestProvider.get(), task_manProvider.get(), stage_hostProvider.get());
    // A null from the module is turned into an exception here, so callers never receive null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point used by the component; it does nothing beyond calling the constructor.
   */
  public static Factory<RenderSession> create(RenderModule module, Provider<WorkspaceClient> wsProvider, Provider<ProjectConnection> connProvider, Provider<ProjectClient> clientProvider, Provider<RenderRequest> requestProvider, Provider<RenderTaskManager> task_manProvider, Provider<StageHost> stage_hostProvider) {  
    return new RenderModule_ProvideRenderSessionFactory(module, wsProvider, connProvider, clientProvider, requestProvider, task_manProvider, stage_hostProvider);
  }
}

/*
 * Turns RenderModule.provideRenderSession into a Provider. The factory holds the module and one
 * provider per parameter, and each get() pulls a value from every provider and calls the module.
 * It does no caching itself. DaggerRenderActivityComponent wraps it in a ScopedProvider, so one
 * session is made per component.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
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
  private final Provider<VideoSessionCreateInfo> create_infoProvider;

  public RenderModule_ProvideRenderSessionFactory(RenderModule module, Provider<WorkspaceClient> wsProvider, Provider<ProjectConnection> connProvider, Provider<ProjectClient> clientProvider, Provider<RenderRequest> requestProvider, Provider<RenderTaskManager> task_manProvider, Provider<StageHost> stage_hostProvider, Provider<VideoSessionCreateInfo> create_infoProvider) {  
    // Java asserts check only when assertions are enabled. Otherwise a null provider is stored and
    // fails with a NullPointerException inside get().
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
    assert create_infoProvider != null;
    this.create_infoProvider = create_infoProvider;
  }

  @Override
  public RenderSession get() {  
    // Providers are read in parameter order. A scoped provider returns its cached instance, while
    // an unscoped one may build a new object on this call.
    RenderSession result = module.provideRenderSession(wsProvider.get(), connProvider.get(), clientProvider.get(), requestProvider.get(), task_manProvider.get(), stage_hostProvider.get(), create_infoProvider.get());
    // The module method is not @Nullable, so a null result becomes an immediate
    // NullPointerException instead of being handed to callers.
    if (result == null) {  
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<RenderSession> create(RenderModule module, Provider<WorkspaceClient> wsProvider, Provider<ProjectConnection> connProvider, Provider<ProjectClient> clientProvider, Provider<RenderRequest> requestProvider, Provider<RenderTaskManager> task_manProvider, Provider<StageHost> stage_hostProvider, Provider<VideoSessionCreateInfo> create_infoProvider) {  
    return new RenderModule_ProvideRenderSessionFactory(module, wsProvider, connProvider, clientProvider, requestProvider, task_manProvider, stage_hostProvider, create_infoProvider);
  }
}

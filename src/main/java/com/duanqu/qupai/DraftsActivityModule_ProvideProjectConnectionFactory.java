/*
 * Makes a ProjectConnection on each get by first asking the WorkspaceClient provider, then passing
 * its result to DraftsActivityModule.provideProjectConnection. Nothing is cached here, so whether
 * one connection is shared depends on how the graph wraps this factory. A null result is turned
 * into a NullPointerException.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DraftsActivityModule_ProvideProjectConnectionFactory implements Factory<ProjectConnection> {
  private final DraftsActivityModule module;
  private final Provider<WorkspaceClient> wsProvider;

  public DraftsActivityModule_ProvideProjectConnectionFactory(DraftsActivityModule module, Provider<WorkspaceClient> wsProvider) {  
    assert module != null;
    this.module = module;
    assert wsProvider != null;
    this.wsProvider = wsProvider;
  }

  @Override
  public ProjectConnection get() {  
    // The workspace is obtained before the module runs, so a failure there surfaces from this
    // call.
    ProjectConnection provided = module.provideProjectConnection(wsProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ProjectConnection> create(DraftsActivityModule module, Provider<WorkspaceClient> wsProvider) {  
    return new DraftsActivityModule_ProvideProjectConnectionFactory(module, wsProvider);
  }
}

/*
 * On each get, resolves a WorkspaceClient from its provider, passes it to
 * RenderModule.provideProjectConnection and returns the result, rejecting null with a
 * NullPointerException.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for a ProjectConnection on the workspace the provider gives.
 */
public final class RenderModule_ProvideProjectConnectionFactory implements Factory<ProjectConnection> {
  private final RenderModule module;
  private final Provider<WorkspaceClient> clientProvider;

  /**
   * Module and provider are both required; the asserts only fire with assertions enabled.
   */
  public RenderModule_ProvideProjectConnectionFactory(RenderModule module, Provider<WorkspaceClient> clientProvider) {  
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  @Override
  public ProjectConnection get() {  
    // The workspace is fetched on every call, so whether two connections share one workspace
    // depends on the provider's own scoping.
    ProjectConnection provided = module.provideProjectConnection(clientProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ProjectConnection> create(RenderModule module, Provider<WorkspaceClient> clientProvider) {  
    return new RenderModule_ProvideProjectConnectionFactory(module, clientProvider);
  }
}

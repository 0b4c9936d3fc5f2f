/*
 * Produces the ProjectConnection by resolving the workspace through its provider and then calling
 * the module, so the connection sits on whatever workspace that provider hands out; a null result
 * becomes a NullPointerException.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoActivityModule_ProvideProjectConnectionFactory implements Factory<ProjectConnection> {
  private final VideoActivityModule module;
  private final Provider<WorkspaceClient> wsProvider;

  public VideoActivityModule_ProvideProjectConnectionFactory(VideoActivityModule module, Provider<WorkspaceClient> wsProvider) {  
    assert module != null;
    this.module = module;
    assert wsProvider != null;
    this.wsProvider = wsProvider;
  }

  @Override
  public ProjectConnection get() {  
    ProjectConnection provided = module.provideProjectConnection(wsProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point used by the component, which wraps the result in a caching provider.
   */
  public static Factory<ProjectConnection> create(VideoActivityModule module, Provider<WorkspaceClient> wsProvider) {  
    return new VideoActivityModule_ProvideProjectConnectionFactory(module, wsProvider);
  }
}

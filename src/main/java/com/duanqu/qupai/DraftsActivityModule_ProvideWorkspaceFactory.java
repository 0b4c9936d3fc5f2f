/*
 * Makes a WorkspaceClient on each get from the VideoSessionClient provider and
 * DraftsActivityModule.provideWorkspace, with no caching of its own. A null result becomes a
 * NullPointerException, so callers never receive null.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DraftsActivityModule_ProvideWorkspaceFactory implements Factory<WorkspaceClient> {
  private final DraftsActivityModule module;
  private final Provider<VideoSessionClient> vs_clientProvider;

  public DraftsActivityModule_ProvideWorkspaceFactory(DraftsActivityModule module, Provider<VideoSessionClient> vs_clientProvider) {  
    assert module != null;
    this.module = module;
    assert vs_clientProvider != null;
    this.vs_clientProvider = vs_clientProvider;
  }

  @Override
  public WorkspaceClient get() {  
    // Each call reads the session client provider again, then lets the module create a workspace
    // for the activity the module holds.
    WorkspaceClient provided = module.provideWorkspace(vs_clientProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point; the constructor's asserts check both arguments only when assertions are
   * enabled.
   */
  public static Factory<WorkspaceClient> create(DraftsActivityModule module, Provider<VideoSessionClient> vs_clientProvider) {  
    return new DraftsActivityModule_ProvideWorkspaceFactory(module, vs_clientProvider);
  }
}

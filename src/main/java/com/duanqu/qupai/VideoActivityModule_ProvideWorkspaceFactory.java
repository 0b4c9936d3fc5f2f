/*
 * Dagger factory that supplies a WorkspaceClient by calling provideWorkspace on
 * VideoActivityModule. It resolves a VideoSessionClient from its provider on every get and passes
 * it to that module method. A null result is turned into a NullPointerException instead of being
 * returned.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoActivityModule_ProvideWorkspaceFactory implements Factory<WorkspaceClient> {
  private final VideoActivityModule module;

  private final Provider<VideoSessionClient> vs_clientProvider;

  public VideoActivityModule_ProvideWorkspaceFactory(VideoActivityModule module, Provider<VideoSessionClient> vs_clientProvider) {  
    assert module != null;
    this.module = module;
    assert vs_clientProvider != null;
    this.vs_clientProvider = vs_clientProvider;
  }

  @Override
  public WorkspaceClient get() {  
    // The session client is fetched per call, so two get calls can build workspaces over different
    // clients if that provider is not scoped.
    WorkspaceClient provided = module.provideWorkspace(vs_clientProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<WorkspaceClient> create(VideoActivityModule module, Provider<VideoSessionClient> vs_clientProvider) {  
    return new VideoActivityModule_ProvideWorkspaceFactory(module, vs_clientProvider);
  }
}

package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.stage.android.StageHost;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a RenderTaskManager by pulling each dependency from its provider at
 * every get() call and passing them to the module method.
 */
public final class RenderModule_ProvideRenderTaskManagerFactory implements Factory<RenderTaskManager> {
  private final RenderModule module;
  
  private final Provider<ProjectClient> clientProvider;
  
  private final Provider<RenderRequest> requestProvider;
  
  private final Provider<VideoSessionCreateInfo> create_infoProvider;
  
  private final Provider<StageHost> stage_hostProvider;

  public RenderModule_ProvideRenderTaskManagerFactory(RenderModule module,
      Provider<ProjectClient> clientProvider,
      Provider<RenderRequest> requestProvider,
      Provider<VideoSessionCreateInfo> create_infoProvider,
      Provider<StageHost> stage_hostProvider) {  
    // Asserts only fire with assertions enabled; otherwise a null provider surfaces later as a
    // NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert requestProvider != null;
    this.requestProvider = requestProvider;
    assert create_infoProvider != null;
    this.create_infoProvider = create_infoProvider;
    assert stage_hostProvider != null;
    this.stage_hostProvider = stage_hostProvider;
  }

  @Override
  public RenderTaskManager get() {    
    // Each call resolves all four providers afresh, so scoping is decided by the providers, not by
    // this factory.
    RenderTaskManager provided = module.provideRenderTaskManager(clientProvider.get(), requestProvider.get(), create_infoProvider.get(), stage_hostProvider.get());
      // The module method is not marked nullable, so a null return is treated as a wiring error
      // rather than passed on.
      if (provided == null) {
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      }
      return provided;
  }

  public static Factory<RenderTaskManager> create(RenderModule module,
      Provider<ProjectClient> clientProvider,
      Provider<RenderRequest> requestProvider,
      Provider<VideoSessionCreateInfo> create_infoProvider,
      Provider<StageHost> stage_hostProvider) {    
    return new RenderModule_ProvideRenderTaskManagerFactory(module, clientProvider, requestProvider, create_infoProvider, stage_hostProvider);
  }
}

/*
 * The module is held once, and each get() calls its provide method again. The null check turns a
 * provider bug into an immediate, named failure.
 */
package com.duanqu.qupai.ui.render;

import dagger.internal.Factory;

/**
 * Dagger factory for the RenderTaskManager of RenderModule.provideRenderTaskManager(), which
 * takes no arguments.
 */
public final class RenderModule_ProvideRenderTaskManagerFactory implements Factory<RenderTaskManager> {
  private final RenderModule module;

  public RenderModule_ProvideRenderTaskManagerFactory(RenderModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public RenderTaskManager get() {  
    RenderTaskManager provided = module.provideRenderTaskManager();
    // Dagger forbids null from a @Provides method that is not marked @Nullable. The failure is
    // raised here rather than at the point of use.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RenderTaskManager> create(RenderModule module) {  
    return new RenderModule_ProvideRenderTaskManagerFactory(module);
  }
}

/*
 * On each get, asks RenderActivityModule for the render request and throws NullPointerException if
 * it gives null, so injected code always receives a request.
 */
package com.duanqu.qupai.ui.render;

import dagger.internal.Factory;

/**
 * Dagger factory for the render request the page was launched with.
 */
public final class RenderActivityModule_ProvideRenderRequestFactory implements Factory<RenderRequest> {
  private final RenderActivityModule module;

  public RenderActivityModule_ProvideRenderRequestFactory(RenderActivityModule module) {  
    // The module is required; the assert checks that only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public RenderRequest get() {  
    RenderRequest provided = module.provideRenderRequest();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RenderRequest> create(RenderActivityModule module) {  
    return new RenderActivityModule_ProvideRenderRequestFactory(module);
  }
}

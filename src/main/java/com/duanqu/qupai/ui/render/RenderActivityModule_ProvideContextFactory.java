/*
 * Returns, on every get, whatever RenderActivityModule.provideContext gives, and throws
 * NullPointerException rather than hand a null Context to the component.
 */
package com.duanqu.qupai.ui.render;

import android.content.Context;

import dagger.internal.Factory;

/**
 * Dagger factory for the render page's Context, which is the activity held by the module.
 */
public final class RenderActivityModule_ProvideContextFactory implements Factory<Context> {
  private final RenderActivityModule module;

  public RenderActivityModule_ProvideContextFactory(RenderActivityModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {  
    // The module is asked again on each call; this factory holds no value of its own.
    Context provided = module.provideContext();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(RenderActivityModule module) {  
    return new RenderActivityModule_ProvideContextFactory(module);
  }
}

/*
 * Supplies the editor's Context to Dagger by calling the module's provideContext on every get,
 * with no caching. A null from the module becomes a NullPointerException, because the provision
 * isn't marked nullable.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import dagger.internal.Factory;

/**
 * Dagger factory for the editor's Context; every get() asks the module again.
 */
public final class EditorModule_ProvideContextFactory implements Factory<Context> {
  private final EditorModule module;

  public EditorModule_ProvideContextFactory(EditorModule module) {
    // Checked only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {
    Context provided = module.provideContext();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(EditorModule module) {
    return new EditorModule_ProvideContextFactory(module);
  }
}

/*
 * Supplies the editor's Fragment to Dagger by calling the module's provideFragment on every get,
 * with no caching. A null from the module becomes a NullPointerException, because the provision
 * isn't marked nullable.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import dagger.internal.Factory;

/**
 * Dagger factory for the editor's Fragment; every get() asks the module again.
 */
public final class EditorModule_ProvideFragmentFactory implements Factory<Fragment> {
  private final EditorModule module;

  public EditorModule_ProvideFragmentFactory(EditorModule module) {
    // Checked only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public Fragment get() {
    Fragment provided = module.provideFragment();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Fragment> create(EditorModule module) {
    return new EditorModule_ProvideFragmentFactory(module);
  }
}

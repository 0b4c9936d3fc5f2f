/*
 * Dagger factory that hands out the Fragment held by ImportVideoModules. It asks the module again
 * on each get() and turns a null result into a NullPointerException, because the provider method
 * is not marked @Nullable.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import dagger.internal.Factory;

public final class ImportVideoModules_ProviderFragmentFactory implements Factory<Fragment> {
  private final ImportVideoModules module;

  public ImportVideoModules_ProviderFragmentFactory(ImportVideoModules module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Fragment get() {  
    Fragment provided = module.providerFragment();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Fragment> create(ImportVideoModules module) {  
    return new ImportVideoModules_ProviderFragmentFactory(module);
  }
}

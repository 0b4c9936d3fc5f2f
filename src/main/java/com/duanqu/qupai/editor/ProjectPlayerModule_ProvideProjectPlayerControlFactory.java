/*
 * Takes a Context and an AssetResolver from their providers and passes them to
 * ProjectPlayerModule.provideProjectPlayerControl. The constructor asserts that all three
 * collaborators are non-null, a check that only runs when assertions are enabled. create is a
 * static shortcut for the constructor.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.media.android.ProjectPlayerControl;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for the fragment's ProjectPlayerControl; every get() asks the module for a new
 * player, so sharing is left to the scoped provider around it.
 */
public final class ProjectPlayerModule_ProvideProjectPlayerControlFactory implements Factory<ProjectPlayerControl> {
  private final ProjectPlayerModule module;
  private final Provider<Context> contextProvider;
  private final Provider<AssetResolver> asset_resolverProvider;

  public ProjectPlayerModule_ProvideProjectPlayerControlFactory(ProjectPlayerModule module, Provider<Context> contextProvider, Provider<AssetResolver> asset_resolverProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert asset_resolverProvider != null;
    this.asset_resolverProvider = asset_resolverProvider;
  }

  @Override
  public ProjectPlayerControl get() {  
    // Both providers are read on every get(), context first. A null player becomes a
    // NullPointerException instead of being handed on.
    ProjectPlayerControl provided = module.provideProjectPlayerControl(contextProvider.get(), asset_resolverProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ProjectPlayerControl> create(ProjectPlayerModule module, Provider<Context> contextProvider, Provider<AssetResolver> asset_resolverProvider) {  
    return new ProjectPlayerModule_ProvideProjectPlayerControlFactory(module, contextProvider, asset_resolverProvider);
  }
}

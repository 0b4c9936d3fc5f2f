/*
 * Holds the three constructor-argument providers and asks each one for a new value on every get(),
 * so how the context, repository and JSON support are shared is decided by those providers, not
 * here.
 */
package com.duanqu.qupai.stage.android;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.json.JSONSupport;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for SceneFactoryClientImpl's injected constructor (context, repository, JSON
 * support); every get() builds a new client and then runs the members injector on it.
 */
public final class SceneFactoryClientImpl_Factory implements Factory<SceneFactoryClientImpl> {
  private final MembersInjector<SceneFactoryClientImpl> membersInjector;
  private final Provider<Context> contextProvider;
  private final Provider<AssetRepository> repoProvider;
  private final Provider<JSONSupport> jsonProvider;

  public SceneFactoryClientImpl_Factory(MembersInjector<SceneFactoryClientImpl> membersInjector, Provider<Context> contextProvider, Provider<AssetRepository> repoProvider, Provider<JSONSupport> jsonProvider) {  
    // These checks reject null collaborators only when Java assertions are enabled; otherwise the
    // values are stored as given.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert repoProvider != null;
    this.repoProvider = repoProvider;
    assert jsonProvider != null;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public SceneFactoryClientImpl get() {  
    SceneFactoryClientImpl instance = new SceneFactoryClientImpl(contextProvider.get(), repoProvider.get(), jsonProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * A static entry point that does the same as the constructor and returns the result as the
   * Factory interface type.
   */
  public static Factory<SceneFactoryClientImpl> create(MembersInjector<SceneFactoryClientImpl> membersInjector, Provider<Context> contextProvider, Provider<AssetRepository> repoProvider, Provider<JSONSupport> jsonProvider) {  
    return new SceneFactoryClientImpl_Factory(membersInjector, contextProvider, repoProvider, jsonProvider);
  }
}

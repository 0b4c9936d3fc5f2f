/*
 * A factory that Dagger wires into the component. Each get() builds a new resolver by calling the
 * module with a client fetched from the provider at that moment, so any caching is up to the
 * component.
 */
package com.duanqu.qupai.trim;

import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GalleryModule_ProvideGalleryNameResolverFactory implements Factory<GalleryNameResolver> {
  private final GalleryModule module;
  private final Provider<VideoSessionClient> clientProvider;

  public GalleryModule_ProvideGalleryNameResolverFactory(GalleryModule module, Provider<VideoSessionClient> clientProvider) {  
    // The asserts run only when assertions are enabled, so in normal runs the arguments are stored
    // without a null check.
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  @Override
  public GalleryNameResolver get() {  
    GalleryNameResolver provided = module.provideGalleryNameResolver(clientProvider.get());
    // A null from the module becomes an immediate NullPointerException here instead of reaching
    // the resolver's users.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<GalleryNameResolver> create(GalleryModule module, Provider<VideoSessionClient> clientProvider) {  
    return new GalleryModule_ProvideGalleryNameResolverFactory(module, clientProvider);
  }
}

/*
 * Wires the gallery component's objects from a GalleryModule and a VideoSessionClient. The builder
 * must receive both before build. initialize wraps the client in a fixed-instance provider and
 * passes it to the module's resolver factory. A ScopedProvider caches that factory's result, so
 * all getGalleryNameResolver calls on one component return the same resolver.
 */
package com.duanqu.qupai.trim;

import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.internal.InstanceFactory;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerGalleryComponent extends GalleryComponent {
  private Provider<VideoSessionClient> videoSessionClientProvider;
  private Provider<GalleryNameResolver> provideGalleryNameResolverProvider;

  private DaggerGalleryComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // InstanceFactory returns the same client object on every get.
    this.videoSessionClientProvider = InstanceFactory.create(builder.videoSessionClient);
    // The resolver is created on the first get, then cached for the life of this component.
    this.provideGalleryNameResolverProvider = ScopedProvider.create(GalleryModule_ProvideGalleryNameResolverFactory.create(builder.galleryModule, videoSessionClientProvider));
  }

  @Override
  public GalleryNameResolver getGalleryNameResolver() {
    return provideGalleryNameResolverProvider.get();
  }

  public static final class Builder {
    private GalleryModule galleryModule;
    private VideoSessionClient videoSessionClient;

    private Builder() {
    }

    /**
     * Each setter rejects null at once with NullPointerException. A setter that was never called
     * surfaces here as IllegalStateException.
     */
    public GalleryComponent build() {
      if (galleryModule == null) {
        throw new IllegalStateException("galleryModule must be set");
      }
      if (videoSessionClient == null) {
        throw new IllegalStateException("videoSessionClient must be set");
      }
      return new DaggerGalleryComponent(this);
    }

    public Builder galleryModule(GalleryModule galleryModule) {
      if (galleryModule == null) {
        throw new NullPointerException("galleryModule");
      }
      this.galleryModule = galleryModule;
      return this;
    }

    public Builder videoSessionClient(VideoSessionClient videoSessionClient) {
      if (videoSessionClient == null) {
        throw new NullPointerException("videoSessionClient");
      }
      this.videoSessionClient = videoSessionClient;
      return this;
    }
  }
}

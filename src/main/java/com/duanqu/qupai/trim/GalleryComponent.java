/*
 * The dependency graph for one activity. It exposes the GalleryNameResolver built by
 * GalleryModule, taking the VideoSessionClient it needs from the component dependency.
 */
package com.duanqu.qupai.trim;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.Component;

/**
 * Dagger builds DaggerGalleryComponent from this; it needs a GalleryModule and a
 * VideoSessionClient.
 */
@Component(modules = GalleryModule.class, dependencies = VideoSessionClient.class)
@PerActivity
abstract class GalleryComponent {
    abstract GalleryNameResolver getGalleryNameResolver();
}

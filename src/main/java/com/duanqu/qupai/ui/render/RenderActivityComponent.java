/*
 * Declares the render screen's component: four modules plus the video session client as a
 * dependency, scoped per fragment, with a single operation that injects a RenderProgressActivity;
 * DaggerRenderActivityComponent implements it.
 */
package com.duanqu.qupai.ui.render;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.editor.ProjectClientModule;
import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.Component;

@Component(
        modules = {
                RenderActivityModule.class,
                ProjectClientModule.class,
                RenderModule.class,
                RenderProjectClientModule.class
        },
        dependencies = VideoSessionClient.class
)
@PerFragment
abstract class RenderActivityComponent {

    abstract void inject(RenderProgressActivity act);
}

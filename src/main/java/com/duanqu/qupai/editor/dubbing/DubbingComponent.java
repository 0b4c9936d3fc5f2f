/*
 * Declares the dependency graph for the dubbing fragment, built from the parent
 * VideoActivityComponent and four modules under the PerFragment scope; DaggerDubbingComponent
 * implements it.
 */
package com.duanqu.qupai.editor.dubbing;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.editor.ProjectClientModule;
import com.duanqu.qupai.editor.ProjectPlayerModule;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.ui.render.RenderProjectClientModule;

import dagger.Component;

@Component(dependencies = VideoActivityComponent.class, modules = {
        DubbingModule.class,
        ProjectClientModule.class,
        ProjectPlayerModule.class,
        RenderProjectClientModule.class,
        })
@PerFragment
abstract class DubbingComponent {

    // Fills the fragment's @Inject fields, its player control and session.
    abstract void inject(DubbingFragment fragment);

    abstract DubbingBindingFactory getBindingFactory();

    abstract VideoSessionCreateInfo getCreateInfo();
}

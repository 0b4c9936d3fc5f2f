/*
 * Dagger component for ProjectExplorerFragment that combines the client, player, explorer and
 * render modules, with VideoSessionClient as an upstream dependency. Its @PerFragment scope makes
 * scoped bindings such as ProjectClient single per component instance.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.ui.render.RenderProjectClientModule;

import dagger.Component;

@Component(modules = {
        ProjectClientModule.class,
        ProjectPlayerModule.class,
        ProjectExplorerModule.class,
        RenderProjectClientModule.class,
    }, dependencies = {VideoSessionClient.class})
@PerFragment
abstract class ProjectExplorerComponent {
    // Fills the fragment's injectable members from this component's bindings.
    abstract void inject(ProjectExplorerFragment fragment);
    // Exposes ProjectOptions so code holding the component can read it directly.
    abstract ProjectOptions getProjectOptions();
}

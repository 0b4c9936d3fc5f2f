/*
 * Dagger component for the project explorer fragment. It combines both modules with bindings from
 * VideoSessionClient, shares the per-fragment scope of the ProjectClient binding, injects the
 * fragment and exposes the session create info.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

import dagger.Component;

@Component(modules = {ProjectClientModule.class, ProjectExplorerModule.class}, dependencies = {VideoSessionClient.class})
@PerFragment
abstract class ProjectExplorerComponent {

    abstract void inject(ProjectExplorerFragment view);

    abstract VideoSessionCreateInfo getCreateInfo();

}

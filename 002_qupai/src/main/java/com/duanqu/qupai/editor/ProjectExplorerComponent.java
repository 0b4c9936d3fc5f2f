/*
 * Builds the explorer fragment's graph from the client and explorer modules plus what the drafts
 * activity component and video session client expose. inject fills the fragment's fields, and
 * getCreateInfo lets the fragment read session settings directly.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.DraftsActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

import dagger.Component;

@PerFragment
@Component(modules = {ProjectClientModule.class, ProjectExplorerModule.class}, dependencies = {
        DraftsActivityComponent.class, VideoSessionClient.class})
abstract class ProjectExplorerComponent {
    abstract void inject(ProjectExplorerFragment fragment);

    abstract VideoSessionCreateInfo getCreateInfo();

}

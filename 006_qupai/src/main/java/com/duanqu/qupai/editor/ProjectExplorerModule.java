/*
 * Dagger module that hands the explorer fragment's ProjectConnection and its hosting activity, as
 * the Context, to the component, reading both from the fragment each time one is requested.
 */
package com.duanqu.qupai.editor;

import android.content.Context;

import com.duanqu.qupai.project.ProjectConnection;

import dagger.Module;
import dagger.Provides;

@Module
class ProjectExplorerModule {

    private final ProjectExplorerFragment _Fragment;

    public ProjectExplorerModule(ProjectExplorerFragment fragment) {
        _Fragment = fragment;
    }

    @Provides ProjectConnection provideProjectConnection() {
        return _Fragment._Connection;
    }

    @Provides Context provideContext() { return _Fragment.getActivity(); }
}

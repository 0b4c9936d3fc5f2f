/*
 * Exposes the explorer fragment's own state to its graph: its connection, its activity as the
 * Context, and the fragment itself.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.content.Context;

import com.duanqu.qupai.project.ProjectConnection;

import dagger.Module;
import dagger.Provides;

@Module
class ProjectExplorerModule {
    private final ProjectExplorerFragment _Fragment;

    public ProjectExplorerModule(ProjectExplorerFragment fragment) {
        this._Fragment = fragment;
    }

    @Provides
    ProjectConnection provideProjectConnection() {
        // Reads the field when the binding is provided, so it is null unless onCreate has already
        // assigned it.
        return _Fragment._Connection;
    }

    @Provides
    Context provideContext(){
        // getActivity returns null while the fragment is detached.
        return _Fragment.getActivity();
    }

    @Provides
    public Fragment providerFragment() {
        return _Fragment;
    }
}

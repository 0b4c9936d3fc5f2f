/*
 * Binds the fragment passed to the constructor, so any graph using this module can inject it as a
 * plain Fragment.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import dagger.Module;
import dagger.Provides;

@Module
public class ImportVideoModules {
    Fragment fragment;

    public ImportVideoModules(Fragment fragment) {
        this.fragment = fragment;
    }

    @Provides
    public Fragment providerFragment(){
        return fragment;
    }

}

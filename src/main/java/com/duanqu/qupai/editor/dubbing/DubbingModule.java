/*
 * Supplies the fragment's activity as both Context and Activity on every request, and one
 * DubbingSessionClient per component because of the PerFragment scope.
 */
package com.duanqu.qupai.editor.dubbing;

import android.app.Activity;
import android.content.Context;

import com.duanqu.qupai.dagger.PerFragment;

import dagger.Module;
import dagger.Provides;

@Module
class DubbingModule {

    private final DubbingFragment _Fragment;

    DubbingModule(DubbingFragment fragment) {
        _Fragment = fragment;
    }

    /**
     * getActivity returns null while the fragment is detached, so these provides are only valid
     * while it is attached.
     */
    @Provides Context provideContext() {
        return _Fragment.getActivity();
    }

    @Provides Activity provideActivity() {
        return _Fragment.getActivity();
    }

    @Provides
    @PerFragment
    DubbingSessionClient provideSessionClient() {
        return new DubbingSessionClient(_Fragment);
    }
}

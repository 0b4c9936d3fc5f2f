/*
 * Declares the per-fragment photo component, which depends on VideoActivityComponent and
 * PhotoModule, injects PhotoFragment and exposes RecorderPrefs.
 */
package com.duanqu.qupai.photo;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.recorder.RecorderPrefs;

import dagger.Component;

@Component(
        dependencies = VideoActivityComponent.class,
        modules = PhotoModule.class
)
@PerFragment
abstract class PhotoComponent {
    abstract void inject(PhotoFragment fragment);
    abstract RecorderPrefs getRecorderPrefs();

}

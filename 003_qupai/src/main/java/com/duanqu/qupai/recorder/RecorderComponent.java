/*
 * Dagger component, scoped per fragment, that builds on the activity component with RecorderModule
 * to inject a VideoRecordFragment.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;

import dagger.Component;

@Component(
        dependencies = {
                VideoActivityComponent.class,
        },
        modules = {
                RecorderModule.class}
)
@PerFragment
abstract class RecorderComponent {

    abstract void inject(final VideoRecordFragment fragment);
}

/*
 * Dagger component with one instance per fragment; it adds RecorderModule's bindings to those of
 * VideoActivityComponent, injects VideoRecordFragment and exposes UISettings.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.UISettings;

import dagger.Component;

@PerFragment
@Component(dependencies = VideoActivityComponent.class, modules = RecorderModule.class)
abstract class RecorderComponent {
    abstract void inject(VideoRecordFragment fragment);
    abstract UISettings getUISettings();
}

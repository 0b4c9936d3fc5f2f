/*
 * Declares the per-activity component that injects a VideoTrimActivity, with TrimmerModule and a
 * VideoSessionClient supplying its bindings.
 */
package com.duanqu.qupai.trim;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.Component;

@Component(modules = TrimmerModule.class, dependencies = VideoSessionClient.class)
@PerActivity
abstract class TrimmerComponent {
    abstract void inject(VideoTrimActivity trimActivity);
}

/*
 * Provides the activity's Tracker, which the video session client creates for that activity,
 * scoped per activity so every injection within it shares one tracker.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.Module;
import dagger.Provides;

@Module
public class ActivityTrackerModule {

    @Provides
    @PerActivity
    public Tracker provide(VideoSessionClient vs_client, Activity act) {
        return vs_client.createTracker(act);
    }
}

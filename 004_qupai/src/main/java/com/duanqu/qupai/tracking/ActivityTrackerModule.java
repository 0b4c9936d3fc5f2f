/*
 * Dagger module that supplies one tracker per activity scope, created by the session client's
 * tracker factory for the current activity.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.Module;
import dagger.Provides;

@Module
public class ActivityTrackerModule {

    @PerActivity @Provides
    public Tracker provide(VideoSessionClient client, Activity activity) {
        return client.getTrackerFactory().newInstance(activity);
    }
}

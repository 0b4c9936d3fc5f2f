/*
 * Dagger module that supplies a fragment-scoped Tracker by asking the session client's tracker
 * factory for a new instance bound to the host activity.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.Module;
import dagger.Provides;

@Module
public class FragmentTrackerModule {

    @Provides @PerFragment
    public Tracker provide(VideoSessionClient client, Activity host) {
        return client.getTrackerFactory().newInstance(host);
    }

} // FragmentTrackerModule

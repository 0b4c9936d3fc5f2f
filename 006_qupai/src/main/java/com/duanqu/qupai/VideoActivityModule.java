/*
 * Provides the activity-bound objects of VideoActivityComponent from the wrapped activity:
 * preferences, the per-activity tracker and its wrapper, and the activity's project connection.
 */
package com.duanqu.qupai;

import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.duanqu.qupai.tracking.Tracker;

import dagger.Module;
import dagger.Provides;

@Module
class VideoActivityModule {

    private final VideoActivity _Activity;

    VideoActivityModule(final VideoActivity activity) {
        _Activity = activity;
    }

    @Provides
    @PerActivity
    SharedPreferences provideSharedPreferences() {
        return _Activity.getSharedPreferences(null, 0);
    }

    @Provides
    @PerActivity
    VideoActivityTracker provideActivityTracker(Tracker parent) {
        return new VideoActivityTracker(parent);
    }

    @Provides
    ProjectConnection provideProjectConnection() {
        return _Activity._ClipManager;
    }

    @Provides
    @PerActivity
    Tracker providerTracker(ActivityTrackerFactory factory) {
        return factory.newInstance(_Activity);
    }
}

/*
 * Supplies per-activity bindings taken from the owning VideoActivity: the activity itself, its
 * preferences, a tracker that wraps the parent tracker, and its project connection.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.tracking.Tracker;

import dagger.Module;
import dagger.Provides;

@Module
class VideoActivityModule{

    private final VideoActivity _Activity;

    VideoActivityModule(VideoActivity activity){
        _Activity=activity;
    }

    @Provides Activity provideActivity(){
        return _Activity;
    }

    @Provides @PerActivity
    SharedPreferences provideSharedPreferences(){

        return _Activity.getSharedPreferences(null,0);
    }

    @Provides @PerActivity
    VideoActivityTracker provideActivityTracker(Tracker parent) {
        return new VideoActivityTracker(_Activity,parent);
    }

    /**
     * This binding is unscoped, so each request reads the activity's current field. The field is
     * assigned in onCreate before the component is built.
     */
    @Provides
    ProjectConnection provideProjectConnection(){
        return _Activity._ClipManager;
    }

}

/*
 * Declares the per-activity graph: the fields it injects into VideoActivity and the objects other
 * code can fetch from it, built from the session client together with the activity and tracker
 * modules.
 */
package com.duanqu.qupai;

import android.content.Context;
import android.content.SharedPreferences;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.tracking.ActivityTrackerModule;
import com.duanqu.qupai.tracking.Tracker;

import dagger.Component;

@PerActivity
@Component(
        dependencies = VideoSessionClient.class,
        modules = {VideoActivityModule.class, ActivityTrackerModule.class}
)
public abstract class VideoActivityComponent {

    public abstract void inject(VideoActivity activity);

    public abstract JSONSupport getJSONSupport();
    public abstract VideoSessionCreateInfo getCreateInfo();
    public abstract SharedPreferences getSharedPreferences();

    public abstract Tracker getTracker();
    public abstract ProjectConnection getProjectConnection();

    // The context must be the VideoActivity itself; any other context, such as a wrapper or the
    // application, fails the cast.
    public static  VideoActivityComponent get(Context context) {
        return ((VideoActivity)context).getComponent();
    }
}

/*
 * Per-activity dependency graph for the video screen, built on a VideoSessionClient plus the
 * activity and tracker modules. It injects the two activities and exposes session-scoped objects,
 * such as the project connection, preferences and tracker, to code that only holds a Context.
 */
package com.duanqu.qupai;

import android.content.Context;
import android.content.SharedPreferences;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.tracking.ActivityTrackerModule;
import com.duanqu.qupai.tracking.Tracker;

import dagger.Component;

@Component(
        dependencies = VideoSessionClient.class,
        modules = {VideoActivityModule.class, ActivityTrackerModule.class}
)
@PerActivity
public abstract class VideoActivityComponent {

    // The context must be a VideoActivity, or the cast throws. It returns null if called before
    // that activity's onCreate has built the component.
    public static VideoActivityComponent get(Context context) {
        final VideoActivity activity = (VideoActivity)context;

        return activity.getComponent();
    }

    abstract public void inject(VideoActivity activity);
    // The same graph also injects PhotoActivity.
    abstract public void inject(PhotoActivity activity);

    public abstract AssetRepository getAssetRepo();
    public abstract JSONSupport getJSONSupport();
    public abstract VideoSessionCreateInfo getCreateInfo();
    public abstract ProjectOptions getProjectOptions();

    public abstract SharedPreferences getSharedPreferences();
    public abstract Tracker getTracker();
    public abstract ProjectConnection getProjectConnection();
    public abstract PageNavigator getPageNavigator();

    public abstract UISettings getUISettings();

}

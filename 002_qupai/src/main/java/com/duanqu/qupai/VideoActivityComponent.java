/*
 * Dagger component scoped per activity, built in VideoActivity.onCreate from the session client
 * plus the activity and tracker modules. It injects the activity and exposes shared objects such
 * as the project connection, preferences and tracker to code that only holds a Context.
 */
package com.duanqu.qupai;

import android.content.Context;
import android.content.SharedPreferences;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.tracking.ActivityTrackerModule;
import com.duanqu.qupai.tracking.Tracker;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Component;

@Component( dependencies = VideoSessionClient.class,
        modules = { VideoActivityModule.class, ActivityTrackerModule.class })
@PerActivity
public abstract class VideoActivityComponent {

    public abstract void inject(final VideoActivity target);

    public abstract AssetRepository getAssetRepo();

    public abstract ObjectMapper getObjectMapper();

    public abstract VideoSessionCreateInfo getCreateInfo();

    public abstract SharedPreferences getSharedPreferences();

    public abstract Tracker getTracker();

    public abstract ProjectConnection getProjectConnection();

    public abstract PageNavigator getPageNavigator();

    // The context must be a VideoActivity instance, or the cast throws ClassCastException. It
    // returns null if called before onCreate has built the component.
    public static VideoActivityComponent get(Context context) {
        return ((VideoActivity)context).getComponent();
    }

}

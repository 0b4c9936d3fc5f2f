/*
 * Declares the per-activity dependency graph for VideoActivity. It takes shared objects from the
 * session client and activity-bound ones from VideoActivityModule, injects the activity's fields,
 * and exposes getters that pages reach through get(context).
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
import com.duanqu.qupai.tracking.Tracker;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Component;

@Component(
        dependencies = VideoSessionClient.class,
        modules = {VideoActivityModule.class})
@PerActivity
public abstract class VideoActivityComponent {

    public abstract void inject(VideoActivity activity);

    public abstract AssetRepository getAssetRepo();
    
    public abstract ObjectMapper getObjectMapper();
    
    public abstract VideoSessionCreateInfo getCreateInfo();

    public abstract SharedPreferences getSharedPreferences();

    public abstract Tracker getTracker();

    public abstract ProjectConnection getProjectConnection();

    public abstract PageNavigator getPageNavigator();

    // Casts the given context, so it works only with a VideoActivity; a page can pass its hosting
    // activity.
    public static VideoActivityComponent get(Context context) {
        return ((VideoActivity) context).getComponent();
    }

}

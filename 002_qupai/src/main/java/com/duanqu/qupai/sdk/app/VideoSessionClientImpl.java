/*
 * Adapts the video-session engine to the host app by handing it shared services built from the
 * application context. The constructor creates the asset repository over the app's assets, one
 * configured JSON mapper and one page navigator, and the getters return those same instances on
 * every call. The caller must supply the create info through setCreateInfo and the launch intent
 * through the navigator's setIntentData before the engine asks for them; until then both are null.
 */
package com.duanqu.qupai.sdk.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.asset.PackageAssetRepository;
import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.duanqu.qupai.tracking.Tracker;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class VideoSessionClientImpl extends VideoSessionClient {

    private final PackageAssetRepository _AssetRepo    ;
    private final ObjectMapper           _ObjectMapper ;
    private Context context ;
    private PageNavigatorImpl mPageNavigatorImpl;

    public PackageAssetRepository get_AssetRepo() {
        return _AssetRepo;
    }

    public VideoSessionClientImpl(Context app) {

        context = app;
        _AssetRepo = new PackageAssetRepository(app.getAssets());
        // Unknown JSON properties are ignored rather than failing deserialization, and written
        // JSON is indented.
        _ObjectMapper = new ObjectMapper();

        _ObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        _ObjectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        mPageNavigatorImpl = new PageNavigatorImpl();

    }

    /**
     * Opens every page the same way: whatever page number is asked for, it launches the one intent
     * stored by setIntentData from the given fragment.
     */
    public class PageNavigatorImpl extends PageNavigator {

        private Intent data ;

        public void setIntentData(Intent data) {
            this.data = data ;
        }
        
        public void addPages(int page){
            addPage(page);
        }

        public void removePages(int page) {
            removePage(page);
        }

        @Override
        public void openPage(int page, Fragment fragment, int request_code) {
            // The result comes back to that fragment's onActivityResult under request_code.
            fragment.startActivityForResult(data, request_code);
        }
    }

    @Override
    public AssetRepository getAssetRepository() {
        return _AssetRepo;
    }

    @Override
    public ObjectMapper getObjectMapper() {

        return _ObjectMapper;
    }

    @Override
    public int getTheme() {
        // Resolves the style by name at runtime, so a host app without a style of this name gets
        // 0.
        return context.getResources().getIdentifier("Theme_Qupai_Video_Default",
                "style", context.getPackageName());
    }

    @Override
    public ActivityTrackerFactory getTrackerFactory() {
        // A new factory is built on each call, and it ignores the activity and returns a plain
        // Tracker.
        return new ActivityTrackerFactory() {
            @Override
            public Tracker newInstance(Activity activity) {
                return new Tracker();
            }
        };
    }

    private VideoSessionCreateInfo _CreateInfo;

    public void  setCreateInfo (VideoSessionCreateInfo info) {
        _CreateInfo = info;
    }

    @Override
    public VideoSessionCreateInfo getCreateInfo() {
        return _CreateInfo;
    }

    @Override
    public PageNavigator getPageNavigator() {
        return mPageNavigatorImpl;
    }

}

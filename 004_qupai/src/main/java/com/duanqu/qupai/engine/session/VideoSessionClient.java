/*
 * Abstract source of a session's theme, asset repository, tracker factory, Jackson ObjectMapper,
 * page navigator and creation settings, obtained through the fetcher registered with Bootstrap.
 */
package com.duanqu.qupai.engine.session;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.Theme;
import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class VideoSessionClient {

    @Theme
    public abstract int getTheme();

    public abstract AssetRepository getAssetRepository();

    public abstract ActivityTrackerFactory getTrackerFactory();

    public abstract ObjectMapper getObjectMapper();

    /**
     * Returns null unless a subclass overrides it, so callers must allow for no navigator.
     */
    public PageNavigator getPageNavigator(){return null;}

    public abstract VideoSessionCreateInfo getCreateInfo();
}

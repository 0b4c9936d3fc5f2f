/*
 * Static registry for the hook that supplies the VideoSessionClient: setVideoSessionClientFetcher
 * stores the fetcher, and each getVideoSessionClient call delegates to it, so the fetcher must be
 * registered beforehand.
 */
package com.duanqu.qupai.engine.session;

import android.content.Context;
import android.util.Log;

public class Bootstrap {

    public abstract static class ServiceFetcher<T> {
        public abstract T fetchService(Context context);
    }


    private static ServiceFetcher<VideoSessionClient> VIDEO_SESSION_CLIENT_FETCHER;

    public static void setVideoSessionClientFetcher(ServiceFetcher<VideoSessionClient> fetcher) {
        Log.d("initQupaiRecord","setVideoSessionClientFetcher"+fetcher);
        VIDEO_SESSION_CLIENT_FETCHER = fetcher;
    }

    public static VideoSessionClient getVideoSessionClient(Context context) {
        return VIDEO_SESSION_CLIENT_FETCHER.fetchService(context);
    }
}

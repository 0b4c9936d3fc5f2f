/*
 * Supplies a per-activity GalleryNameResolver built from the activity given to the constructor and
 * the gallery directory titles in the session client's UI settings.
 */
package com.duanqu.qupai.trim;

import android.app.Activity;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.VideoSessionClient;

import dagger.Module;
import dagger.Provides;

@Module
public class GalleryModule {

    private final Activity _Activity;

    public GalleryModule(Activity activity) {
        _Activity = activity;
    }

    @Provides @PerActivity
    public GalleryNameResolver
        provideGalleryNameResolver(VideoSessionClient client) {
        return new GalleryNameResolver(_Activity, client.getUISettings().getGalleryDirTitles());
    }
}

/*
 * Measures media duration in milliseconds with a throwaway MediaPlayer, releasing it before each
 * handled return. The two overloads report failure differently: the path form returns 0 and the
 * file form returns -1.
 */
package com.duanqu.qupai.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class MediaFileUtils {

    @TargetApi(10)
    public static int getDuration(Context context, String pathname) {
        MediaPlayer player = MediaPlayer.create(context, Uri.parse(pathname));
        if (player == null) return 0;

        int duration = player.getDuration();
        player.release();
        return duration;
    }

    public static int getDuration(File file) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
        } catch (IOException e) {
            player.release();
            return -1;
        }

        try {
            // Synchronous prepare is needed before getDuration can report a length, and it blocks
            // until the media is ready.
            player.prepare();
        } catch (IOException e) {
            player.release();
            return -1;
        }

        int duration = player.getDuration();
        player.release();
        return duration;
    }

}

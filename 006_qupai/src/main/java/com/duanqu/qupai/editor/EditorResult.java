/*
 * Wraps a Bundle holding the outcome of an edit: export path, thumbnails, duration in seconds, a
 * timestamp, and lists of asset IDs for the MV, colour effect, music and pasters used. Setters
 * write straight into the bundle and getters read it back. A result can be filled in, passed as an
 * Intent extra under RESULT_KEY, and reopened on the receiving side through the Intent
 * constructor. fromProject fills the four asset lists in one call from a Project.
 */
package com.duanqu.qupai.editor;

import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final
class EditorResult {

    /**
     * Backing store for every accessor; get() hands out this same object, so later setters change
     * what callers already hold.
     */
    private final Bundle _Bundle;
    public static final String RESULT_KEY = "qupai.edit.result";

    public static final String XTRA_PATH = "path";
    public static final String XTRA_THUMBNAIL = "thumbnail";
    public static final String XTRA_THUMBNAIL_WITHOUT_ANIMATION = "thumbnail_without_animation";
    public static final String XTRA_DURATION = "duration";
    private static final String XTRA_MV_LIST = "mv_list";
    private static final String XTRA_COLOR_EFFECT_LIST = "color_effect_list";
    private static final String XTRA_MUSIC_LIST = "music_list";
    private static final String XTRA_PASTER_LIST = "paster_list";
    public static final String XTRA_TIMESTAMP = "timestamp";
    public EditorResult(Bundle bundle) { _Bundle = bundle; }

    public EditorResult(Intent intent) {

        // getBundleExtra gives null when the extra is absent, and then every accessor on this
        // instance throws NullPointerException.
        _Bundle = intent.getBundleExtra(RESULT_KEY);
    }

    public EditorResult() {

        _Bundle = new Bundle();
    }

    public Bundle get() { return _Bundle; }

    public void setDurationNano(long duration_nano) {

        // Truncates to whole seconds, so 2,900,000,000 ns is stored as 2.
        int duration_sec = (int)TimeUnit.NANOSECONDS.toSeconds(duration_nano);

        _Bundle.putInt(XTRA_DURATION, duration_sec);
    }

    public void setExportThumbnail(String[] thumb){

        _Bundle.putStringArray(XTRA_THUMBNAIL, thumb);
    }

    public void setExportThumbnailWithoutAnimation(String[] thumb){

        _Bundle.putStringArray(XTRA_THUMBNAIL_WITHOUT_ANIMATION, thumb);
    }

    public void setExportPath(String thumb){

        _Bundle.putString(XTRA_PATH, thumb);
    }

    public void setTimestamp(long timestamp) {

        _Bundle.putLong(XTRA_TIMESTAMP, timestamp);
    }

    public void setTimestamp() {

        setTimestamp(System.currentTimeMillis());
    }

    public String getPath() {

        return _Bundle.getString(XTRA_PATH);
    }

    public String[] getThumbnail() {

        return _Bundle.getStringArray(XTRA_THUMBNAIL);
    }

    /**
     * Returns 0 when no duration was set.
     */
    public int getDuration() {

        return _Bundle.getInt(XTRA_DURATION);
    }

    public long getTimestamp() {

        return _Bundle.getLong(XTRA_TIMESTAMP);
    }

    public void setUsedMV(String uri) {

        int mv_list[] = null;

        if (uri != null) {

            int id = ProjectUtil.getAssetID(uri);

            mv_list = new int[] { id };
        }

        // A null URI stores a null array under the key, so getUsedMVList returns null and isWithMV
        // reports false.
        _Bundle.putIntArray(XTRA_MV_LIST, mv_list);
    }

    public void setUsedColorEffect(String uri) {

        int filter_list[] = null;

        if (uri != null) {

            int id = ProjectUtil.getAssetID(uri);

            filter_list = new int[] { id };
        }

        _Bundle.putIntArray(XTRA_COLOR_EFFECT_LIST, filter_list);
    }

    public void setUsedPaster(List<DIYOverlayDescriptor> dods) {

        int paster_list[] = null;

        // A null or empty list is stored as a null array, not as an empty one.
        if (dods != null && dods.size() != 0) {

            paster_list = new int[dods.size()];

            for (int i = 0; i < dods.size(); ++i) {

                DIYOverlayDescriptor dod = dods.get(i);

                // The descriptor id is narrowed to int by the cast.
                paster_list[i] = (int)dod.id;
            }
        }

        _Bundle.putIntArray(XTRA_PASTER_LIST, paster_list);
    }

    public void setUsedMusic(String uri) {
        int music_list[] = null;

        if (uri != null) {

            int kind = ProjectUtil.getAssetType(uri);

            // Only URIs whose asset type is 1 are recorded; any other type leaves the music list
            // null.
            if (kind == 1) {

                int id = ProjectUtil.getAssetID(uri);

                music_list = new int[] { id };
            }
        }

        _Bundle.putIntArray(XTRA_MUSIC_LIST, music_list);
    }

    /**
     * Only the asset lists are filled; path, thumbnails, duration and timestamp keep their values.
     * proj must be non-null.
     */
    public void fromProject(Project proj) {

        String mv = proj.getResolvedMV();

        setUsedMV(mv);

        String music = proj.getResolvedAudioMix();

        setUsedMusic(music);

        String filter = proj.getColorEffect();

        setUsedColorEffect(filter);

        setUsedPaster(proj.getDIYOverlays());
    }

    public int[] getUsedMVList() {

        return _Bundle.getIntArray(XTRA_MV_LIST);
    }

    public int[] getUsedMusicList() {

        return _Bundle.getIntArray(XTRA_MUSIC_LIST);
    }

    public int[] getUsedColorEffectList() {

        return _Bundle.getIntArray(XTRA_COLOR_EFFECT_LIST);
    }

    public int[] getUsedPasterList() {

        return _Bundle.getIntArray(XTRA_PASTER_LIST);
    }

    public boolean isWithMV() {

        int list[] = getUsedMVList();

        // A null list means no MV was recorded, and that includes the case where setUsedMV was
        // never called.
        if (list == null) return false;

        return list.length > 0;
    }
}

/*
 * Holds an editor result in a Bundle under fixed keys. Setters write to the Bundle and getters
 * read from it. The Bundle can be one passed in, one read from an Intent extra under RESULT_KEY,
 * or a new empty one. fromProject fills the used-asset ID lists from a Project in one call. get()
 * returns the live Bundle itself, so later setters change what the caller holds.
 */
package com.duanqu.qupai.editor;

import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class EditorResult {

    public static final String RESULT_KEY = "qupai.edit.result";

    public static final String XTRA_PATH = "path";
    public static final String XTRA_DURATION = "duration";
    public static final String XTRA_DURATION_LIMIT = "duration_limit";
    public static final String XTRA_THUMBNAIL = "thumbnail";
    public static final String XTRA_THUMBNAIL_WITHOUT_ANIMATION = "thumbnail_without_animation";
    public static final String XTRA_TIMESTAMP = "timestamp";
    private static final String XTRA_RENDER_TIME = "render_time";
    private final Bundle _Bundle;

    public EditorResult(final Bundle src) {
        _Bundle = src;
    }

    public EditorResult(Intent resultIntent) {
        // getBundleExtra returns null when the extra is missing, and then any later getter or
        // setter throws a NullPointerException.
        _Bundle = resultIntent.getBundleExtra(RESULT_KEY);
    }

    public EditorResult() {
        _Bundle = new Bundle();
    }

    public Bundle get() {
        return _Bundle;
    }

    public void setDurationNano(long duration_nano) {
        int duration_sec = (int) TimeUnit.NANOSECONDS.toSeconds(duration_nano);
        // The value is stored in nanoseconds, and getDuration returns it unchanged, or 0 if it was
        // never set.
        _Bundle.putLong(XTRA_DURATION, duration_nano);
    }

    public void setDurationLimit(double duration_limit) {
        _Bundle.putDouble(XTRA_DURATION_LIMIT, duration_limit);
    }

    public void setRenderTimeNano(long time) {
        _Bundle.putLong(XTRA_RENDER_TIME, time);
    }

    public long getRenderTimeNano() {
        // Returns 0 when no render time was stored.
        return _Bundle.getLong(XTRA_RENDER_TIME, 0);
    }

    public void setExportThumbnail(String[] thumb) {
        _Bundle.putStringArray(XTRA_THUMBNAIL, thumb);
    }

    public void setExportThumbnailWithoutAnimation(String[] thumb) {
        _Bundle.putStringArray(XTRA_THUMBNAIL_WITHOUT_ANIMATION, thumb);
    }

    public void setExportPath(String thumb) {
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

    public long getDuration() {
        return _Bundle.getLong(XTRA_DURATION);
    }

    public double getDurationLimit() {
        return _Bundle.getDouble(XTRA_DURATION_LIMIT);
    }

    public long getTimestamp() {
        return _Bundle.getLong(XTRA_TIMESTAMP);
    }

    private static final String XTRA_MV_LIST = "mv_list";
    private static final String XTRA_COLOR_EFFECT_LIST = "color_effect_list";
    private static final String XTRA_MUSIC_LIST = "music_list";
    private static final String XTRA_PASTER_LIST = "paster_list";
    private static final String XTRA_FONT_LIST = "font_list";

    public void setUsedMV(final String uri) {
        // A null uri stores null, so getUsedMVList returns null and isWithMV returns false.
        int[] mv_list =
            (uri == null) ? null :
                new int[]{ProjectUtil.getAssetID(uri)};
        _Bundle.putIntArray(XTRA_MV_LIST, mv_list);
    }

    public void setUsedColorEffect(final String uri) {
        int[] filter_list =
            (uri == null) ? null :
                new int[]{ProjectUtil.getAssetID(uri)};
        _Bundle.putIntArray(XTRA_COLOR_EFFECT_LIST, filter_list);
    }

    /**
     * Records one entry per overlay, using 1 for a text-only overlay and its id otherwise, plus a
     * font id for each overlay whose fontId is not -1. For a text-only overlay with font 7 and a
     * sticker with id 42 and no font, paster is [1, 42] and fonts is [7]. Font ids are not
     * deduplicated, and a null or empty list stores null for both keys.
     */
    public void setUsedPaster(final List<DIYOverlayDescriptor> dods) {
        int[] paster_list = null;
        List<Integer> font_list = null;
        if (dods != null && dods.size() != 0) {
            paster_list = new int[dods.size()];
            font_list = new ArrayList<>();
            for (int i = 0; i < dods.size(); i++) {
                DIYOverlayDescriptor dod = dods.get(i);
                paster_list[i] = dod.isTextOnly ? 1 : (int) dod.id;
                if (dod.fontId != -1) {
                    font_list.add((int) dod.fontId);
                }
            }
        }
        int[] fonts = null;
        if (font_list != null && font_list.size() > 0) {
            fonts = new int[font_list.size()];
            for (int i = 0; i < font_list.size(); i++) {
                fonts[i] = font_list.get(i);
            }
        }
        _Bundle.putIntArray(XTRA_FONT_LIST, fonts);
        _Bundle.putIntArray(XTRA_PASTER_LIST, paster_list);
    }

    public void setUsedMusic(final String uri) {
        int[] music_list;
        if (uri == null) {
            music_list = null;
        } else if (ProjectUtil.getAssetType(uri) == 1) {
            music_list = new int[]{ProjectUtil.getAssetID(uri)};
        } else {
            music_list = null;
        }
        _Bundle.putIntArray(XTRA_MUSIC_LIST, music_list);
    }

    public void fromProject(final Project proj) {

        final String mv = proj.getResolvedMV();
        setUsedMV(mv);

        final String music = proj.getResolvedAudioMix();
        setUsedMusic(music);

        final String filter = proj.getColorEffect();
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

    public int[] getUsedFontList() {
        return _Bundle.getIntArray(XTRA_FONT_LIST);
    }

    public boolean isWithMV() {
        int[] list = getUsedMVList();
        // True only when the list exists and is not empty.
        return list == null ? false : list.length > 0;
    }
}

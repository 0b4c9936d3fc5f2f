/*
 * Collects what an editing session produced and used into an Android Bundle, so it can travel with
 * an Intent under RESULT_KEY and be read back by the receiver. Setters write keyed entries into
 * the one held bundle and getters read the same keys, so writer and reader agree only through
 * these key constants. fromProject fills the four asset-usage entries from a Project in one call.
 * Path, thumbnails, duration, render time, timestamp and content type are set one by one.
 */
package com.duanqu.qupai.editor;

import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class EditorResult {

    public static final String RESULT_KEY = "qupai.edit.result";

    public static final String XTRA_DURATION = "duration";

    public static final String XTRA_THUMBNAIL = "thumbnail";

    public static final String XTRA_THUMBNAIL_WITHOUT_ANIMATION = "thumbnail_without_animation";

    public static final String XTRA_PATH = "path";

    private static final String XTRA_MV_LIST = "mv_list";
    private final static String XTRA_COLOR_EFFECT_LIST = "color_effect_list";
    private final static String XTRA_MUSIC_LIST = "music_list";
    private final static String XTRA_PASTER_LIST = "paster_list";
    private final static String XTRA_FONT_LIST = "font_list";
    private static final String XTRA_RENDER_TIME = "render_time";
    private static final String XTRA_CONTENT_TYPE = "content_type";

    public static final String XTRA_TIMESTAMP = "timestamp";

    /**
     * Wraps the given bundle without copying, so every setter writes straight into the caller's
     * bundle.
     */
    public EditorResult(
            final Bundle b) {
        this._Bundle = b;
    }

    /**
     * Expects the intent to carry, under RESULT_KEY, the bundle that a sender obtained from get().
     */
    public EditorResult(
            final Intent i) {
        this._Bundle = i.getBundleExtra(RESULT_KEY);
    }

    public EditorResult() {
        this._Bundle = new Bundle();
    }

    /**
     * Returns the live bundle rather than a copy; a sender attaches it to the result intent under
     * RESULT_KEY so the Intent constructor can find it.
     */
    public Bundle get() {
        return _Bundle;
    }

    /**
     * Stores the raw nanosecond value, which getDuration later returns unchanged.
     */
    public void setDurationNano(long duration_nano) {
        int duration_sec = (int) TimeUnit.NANOSECONDS.toSeconds(duration_nano);

        _Bundle.putLong(XTRA_DURATION, duration_nano);
    }

    public void setRenderTimeNano(final long time) {
        _Bundle.putLong(XTRA_RENDER_TIME, time);
    }

    public long getRenderTimeNano() {
        return _Bundle.getLong(XTRA_RENDER_TIME, 0L);
    }

    public void setExportThumbnail(final String[] thumbnail) {
        _Bundle.putStringArray(XTRA_THUMBNAIL, thumbnail);
    }

    public void setExportThumbnailWithoutAnimation(final String[] thumbnail) {
        _Bundle.putStringArray(XTRA_THUMBNAIL_WITHOUT_ANIMATION, thumbnail);
    }

    public void setExportPath(final String path) {
        _Bundle.putString(XTRA_PATH, path);
    }

    public void setTimestamp(
            final long timestamp) {
        _Bundle.putLong(XTRA_TIMESTAMP, timestamp);
    }

    public void setTimestamp() {
        setTimestamp(System.currentTimeMillis());

    }
    /**
     * Returns 0 when no content type was stored, because Bundle.getInt defaults to 0.
     */
    public int getContentType() {
        return _Bundle.getInt(XTRA_CONTENT_TYPE);
    }

    public void setContentType(final int type) {
        _Bundle.putInt(XTRA_CONTENT_TYPE, type);
    }

    public String getPath() {
        return _Bundle.getString(XTRA_PATH);
    }

    public String[] getThumbnail() {
        return _Bundle.getStringArray(XTRA_THUMBNAIL);
    }

    /**
     * Nanoseconds as passed to setDurationNano, or 0 when unset.
     */
    public long getDuration() {
        return _Bundle.getLong(XTRA_DURATION);
    }

    public long getTimestamp() {
        return _Bundle.getLong(XTRA_TIMESTAMP);
    }

    /**
     * A null id stores a null array, which clears any earlier MV entry; otherwise it stores a
     * one-element array holding the id.
     */
    public void setUsedMV(AssetID asset_id) {
        int[] mv_list;
        if (asset_id == null) {
            mv_list = null;
        } else {
            mv_list = new int[]{
                    asset_id.id
            };
        }
        _Bundle.putIntArray(XTRA_MV_LIST, mv_list);
    }

    public void setUsedColorEffect(AssetID effect_id) {
        int[] filter_list;
        if (effect_id == null) {
            filter_list = null;
        } else {
            filter_list = new int[]{
                    effect_id.id
            };
        }
        _Bundle.putIntArray(XTRA_COLOR_EFFECT_LIST, filter_list);
    }

    /**
     * Builds two arrays from the overlays. paster_list has one entry per overlay: text-only
     * overlays are recorded as 1 and others as their id cast to int. The font list keeps only
     * fontIds other than -1, so the two arrays are not index-aligned. For example, a text overlay
     * with font 5 and an image overlay with id 12 and font -1 give pasters [1, 12] and fonts [5].
     * A null or empty list, or one with no fonts, stores null under the matching key.
     */
    public void setUsedPaster(List<DIYOverlayDescriptor> dods) {
        int[] paster_list = null;  // could using a bitmap here?
        List<Integer> font_list = null;
        if (dods != null && dods.size() != 0) {
            paster_list = new int[dods.size()];
            font_list = new ArrayList<Integer>();
            for (int i = 0; i < dods.size(); ++i) {
                DIYOverlayDescriptor dod = dods.get(i);
                paster_list[i] = dod.isTextOnly ? 1 : (int) dod.id;

                if (dod.fontId != -1) {
                    font_list.add((int) dod.fontId);
                }
            }
        }
        // Unboxes the font ids into an int array, the form Bundle.putIntArray takes.
        int[] fonts = null;
        if (font_list != null && font_list.size() > 0) {
            fonts = new int[font_list.size()];
            for (int i = 0; i < font_list.size(); i += 1) {
                fonts[i] = font_list.get(i);
            }
        }
        _Bundle.putIntArray(XTRA_FONT_LIST, fonts);
        _Bundle.putIntArray(XTRA_PASTER_LIST, paster_list);
    }

    /**
     * Only an asset whose type field is 1 is recorded; a null asset or any other type stores null,
     * which clears earlier music.
     */
    public void setUsedMusic(AssetID asset_id) {
        int[] music_list;

        if (asset_id == null) {
            music_list = null;
        } else if (asset_id.type == 1) {
            music_list = new int[]{
                    asset_id.id
            };
        } else {
            music_list = null;
        }
        _Bundle.putIntArray(XTRA_MUSIC_LIST, music_list);
    }

    /**
     * proj must be non-null. Each of the four setters overwrites its key, so values from an
     * earlier call are replaced, even by null.
     */
    public void fromProject(final Project proj) {
        AssetID mv = proj.getResolvedMV();
        setUsedMV(mv);

        AssetID music = proj.getResolvedAudioMix();
        setUsedMusic(music);

        AssetID filter = proj.getColorEffect();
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

    /**
     * True only when an MV list is stored and non-empty. setUsedMV stores either null or one
     * element, so this reflects whether the last MV set was non-null.
     */
    public boolean isWithMV() {
        int[] list = getUsedMVList();
        return list == null ? false : list.length > 0;
    }

    private final Bundle _Bundle;
}

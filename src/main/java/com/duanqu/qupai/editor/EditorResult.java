/*
 * Wraps an Android Bundle that carries the outcome of an edit session: output path, thumbnails,
 * durations, timestamps and content type. It also holds the IDs of the assets used: MV, music,
 * color effect, pasters and fonts. fromProject fills the asset lists from a Project. The Bundle is
 * read back through the getters or handed out by get(), for example to travel in an Intent under
 * RESULT_KEY. All accessors share that one Bundle, so a value set earlier is visible at once.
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

    private final Bundle _Bundle;

    /**
     * Intent extra key under which the result Bundle travels; the Intent constructor reads it back
     * from this key.
     */
    public static final String RESULT_KEY = "qupai.edit.result";

    public static final String XTRA_DURATION_LIMIT = "duration_limit";

    public static final String XTRA_DURATION = "duration";

    public static final String XTRA_THUMBNAIL = "thumbnail";

    public static final String XTRA_THUMBNAIL_WITHOUT_ANIMATION = "thumbnail_without_animation";

    public static final String XTRA_PATH = "path";

    private static final String XTRA_MV_LIST = "mv_list";

    private static final String XTRA_COLOR_EFFECT_LIST = "color_effect_list";

    private static final String XTRA_MUSIC_LIST = "music_list";

    private static final String XTRA_PASTER_LIST = "paster_list";

    private static final String XTRA_FONT_LIST = "font_list";

    private static final String XTRA_RENDER_TIME = "render_time";

    private static final String XTRA_CONTENT_TYPE = "content_type";

    public static final String XTRA_TIMESTAMP = "timestamp";

    public EditorResult(Bundle bundle) {
        this._Bundle = bundle;
    }

    public EditorResult(Intent intent) {

        // The intent must carry a Bundle under RESULT_KEY. Otherwise getBundleExtra returns null
        // and every later getter or setter throws.
        this._Bundle = intent.getBundleExtra(RESULT_KEY);
    }

    public EditorResult() {
        _Bundle = new Bundle();
    }

    /**
     * Returns the live Bundle, not a copy, so changes made through it show up in this object's
     * getters.
     */
    public Bundle get() {
        return _Bundle;
    }

    /**
     * 设置视频文件时长.
     *
     * @param duration_nano 时长，单位纳秒.
     */
    public void setDurationNano(long duration_nano) {
        // The bundle keeps nanoseconds; sdk.result.EditorResult reads them back as these seconds.
        int duration_sec = (int) TimeUnit.NANOSECONDS.toSeconds(duration_nano);
        _Bundle.putLong(XTRA_DURATION, duration_nano);
    }

    /**
     * 设置最大时长限制
     *
     * @param duration_limit 最长时：单位秒
     */
    public void setDurationLimit(double duration_limit) {
        _Bundle.putDouble(XTRA_DURATION_LIMIT, duration_limit);
    }

    /**
     * 设置视频文件合成时长.
     *
     * @param time 时长，单位纳秒.
     */
    public void setRenderTimeNano(long time) {
        _Bundle.putLong(XTRA_RENDER_TIME, time);
    }

    public long getRenderTimeNano() {
        // Defaults to 0 when no render time was stored.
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

    public int getContentType() {
        // Bundle.getInt yields 0 when no content type was set.
        return _Bundle.getInt(XTRA_CONTENT_TYPE);
    }

    public void setContentType(int type) {
        _Bundle.putInt(XTRA_CONTENT_TYPE, type);
    }

    public String getPath() {
        return _Bundle.getString(XTRA_PATH);
    }

    public String[] getThumbnail() {
        return _Bundle.getStringArray(XTRA_THUMBNAIL);
    }

    public long getDuration() {
        // Returns the nanosecond value stored by setDurationNano, or 0 when none was stored.
        return _Bundle.getLong(XTRA_DURATION);
    }

    /**
     * 获取最大时长限制
     *
     * @return duration_limit 最长时：单位秒
     */
    public double getDurationLimit() {
        return _Bundle.getDouble(XTRA_DURATION_LIMIT);
    }

    public long getTimestamp() {
        return _Bundle.getLong(XTRA_TIMESTAMP);
    }

    /**
     * 设置使用的MV, 参数null表示未使用MV
     *
     * @param asset_id 1个MVID，可以为null
     */
    public void setUsedMV(AssetID asset_id) {
        // A null asset stores a null array under the key, so getUsedMVList returns null and
        // isWithMV returns false.
        int[] mv_list = (asset_id == null ? null : new int[]{asset_id.id});
        _Bundle.putIntArray(XTRA_MV_LIST, mv_list);
    }

    /**
     * 设置使用的色彩特效, 参数null表示未使用
     *
     * @param effect_id 1个色彩特效AssetID，可以为null
     */
    public void setUsedColorEffect(AssetID effect_id) {
        int[] filter_list = (effect_id == null ? null : new int[]{effect_id.id});
        _Bundle.putIntArray(XTRA_COLOR_EFFECT_LIST, filter_list);
    }

    /**
     * 设置使用的动图贴纸，包括纯文本字幕，以及其中用到的字体。
     *
     * @param dods 贴纸列表，可以为null
     */
    public void setUsedPaster(List<DIYOverlayDescriptor> dods) {
        // For a null or empty overlay list both arrays stay null, and writing those nulls clears
        // any earlier values.
        int[] paster_list = null;
        List<Integer> font_list = null;
        if (null != dods && dods.size() != 0) {
            paster_list = new int[dods.size()];
            font_list = new ArrayList<Integer>();
            for (int i = 0; i < dods.size(); i++) {
                DIYOverlayDescriptor dod = dods.get(i);
                // Text-only overlays are recorded as 1 instead of their own id. Fonts are
                // collected only when fontId is not -1, and duplicates are kept. Example: a
                // text-only overlay with font 5, overlay 42 with no font, and overlay 7 with font
                // 9 give pasters [1, 42, 7] and fonts [5, 9].
                paster_list[i] = dod.isTextOnly ? 1 : (int) dod.id;
                if (dod.fontId != -1) {
                    font_list.add((int) dod.fontId);
                }
            }
        }
        int[] fonts = null;
        // If every overlay has fontId -1, fonts stays null while the paster list is still written.
        if (null != font_list && font_list.size() > 0) {
            fonts = new int[font_list.size()];
            for (int i = 0; i < font_list.size(); i++) {
                fonts[i] = font_list.get(i);
            }
        }
        _Bundle.putIntArray(XTRA_FONT_LIST, fonts);
        _Bundle.putIntArray(XTRA_PASTER_LIST, paster_list);
    }

    /**
     * 设置使用的背景音乐, 参数null表示未使用。
     *
     * @param asset_id 1个音乐ID，可以为null
     */
    public void setUsedMusic(AssetID asset_id) {
        int[] music_list = null;
        if (asset_id == null) {
            music_list = null;
        } else {
            // Only an asset of type 1 is recorded. Any other type stores null, the same as no
            // music.
            if (asset_id.type == 1) {
                music_list = new int[]{asset_id.id};
            }
        }
        _Bundle.putIntArray(XTRA_MUSIC_LIST, music_list);
    }

    /**
     * Overwrites the MV, music, color effect, paster and font keys from the project's resolved
     * assets. The duration, path, thumbnail and timestamp keys are left untouched.
     */
    public void fromProject(Project proj) {
        AssetID mv = proj.getResolvedMV();
        setUsedMV(mv);
        AssetID music = proj.getResolvedAudioMix();
        setUsedMusic(music);
        AssetID filter = proj.getColorEffect();
        setUsedColorEffect(filter);
        setUsedPaster(proj.getDIYOverlays());
    }

    /**
     * 获取使用的MV
     *
     * @return null表示未使用MV
     */
    public int[] getUsedMVList() {
        return _Bundle.getIntArray(XTRA_MV_LIST);
    }

    /**
     * 获取使用的背景音乐
     *
     * @return null表示未使用
     */
    public int[] getUsedMusicList() {
        return _Bundle.getIntArray(XTRA_MUSIC_LIST);
    }

    /**
     * 获取使用的色彩特效
     *
     * @return null表示未使用
     */
    public int[] getUsedColorEffectList() {return _Bundle.getIntArray(XTRA_COLOR_EFFECT_LIST);}

    /**
     * 获取使用的贴纸列表
     *
     * @return null表示未使用
     */
    public int[] getUsedPasterList() {return _Bundle.getIntArray(XTRA_PASTER_LIST);}

    /**
     * 获取使用到的字体列表
     *
     * @return null表示未使用
     */
    public int[] getUsedFontList() {return _Bundle.getIntArray(XTRA_FONT_LIST);}

    public boolean isWithMV() {
        int[] list = getUsedMVList();
        // Treats both a missing list and an empty array as no MV.
        return list == null ? false : list.length > 0;
    }
}

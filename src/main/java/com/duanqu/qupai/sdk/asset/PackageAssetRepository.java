/*
 * Loads the shipped index once, in the constructor, into one list of VideoEditBean per asset type
 * and one list of DIY categories. Look-ups reach a list either by Kind (getList) or by numeric
 * type (getListByType). Every change edits the shared beans in place, or replaces a bean with the
 * same id through put, and then calls notifyDataChange with the Kind whose listeners must refresh.
 * A change to a font or DIY overlay also notifies the matching *_NEW kind. The inner font resolver
 * maps overlay ids to font ids and loads and caches a Typeface per font id from the font bean's
 * folder.
 */
package com.duanqu.qupai.sdk.asset;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import com.duanqu.qupai.asset.AssetBundle;
import com.duanqu.qupai.asset.AssetGroup;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepositoryInternal;
import com.duanqu.qupai.asset.DownloadManager;
import com.duanqu.qupai.asset.FontResolver;
import com.duanqu.qupai.asset.RepositoryEditor;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.DIYOverlaySpecies;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.editor.AssetDownloadManagerImpl;
import com.duanqu.qupai.editor.PasterLocalInfo;
import com.duanqu.qupai.stage.TypefaceConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The SDK's asset repository. What the SDK ships with is listed in the package asset
 * Qupai/asset/index.json (music, MVs, filters, fonts, DIY overlay categories); the host adds its
 * own music with addMusic, and fonts and DIY overlays that are not shipped download from the
 * asset server through {@link #getDownloadManager()}. What is added or downloaded is kept for
 * the life of the repository.
 */
public class PackageAssetRepository extends AssetRepositoryInternal implements RepositoryEditor {

    private static final String TAG = "AssetRepository";

    /**
     * Path inside the package assets; it is read only by load.
     */
    static final String INDEX = "Qupai/asset/index.json";

    /**
     * Numeric types, as stored in VideoEditBean.type and AssetID.type. getListByType and getKind
     * map each one to its list and Kind, and any other number finds no list.
     */
    public static final int TYPE_SOUND = 1;
    public static final int TYPE_FILTER = 4;
    public static final int TYPE_FONT = 5;
    public static final int TYPE_MV = 7;
    public static final int TYPE_DIY = 8;
    /**
     * The music of an MV, under the MV's id.
     */
    public static final int TYPE_MV_MUSIC = 9;

    /**
     * The group of the fonts: the editor shows them as text-only captions.
     */
    public static final int GROUP_FONT = 200;

    /**
     * The frames of a DIY overlay, in its folder.
     */
    static final String DIY_MEDIA = "content.mkv";

    /**
     * The overlay a font's text captions are made with.
     */
    static final String TEXT_SAMPLE = "assets://Qupai/paster/text_sample";

    /**
     * Prefix stripped by loadTypeface to get a path inside the package assets.
     */
    private static final String SCHEME_ASSETS = "assets://";
    /**
     * Prefix stripped by loadTypeface to get a plain file path; a path with neither prefix is used
     * as it is.
     */
    private static final String SCHEME_FILE = "file://";

    /**
     * load runs on the caller's thread and reads the whole index before the constructor returns.
     */
    public PackageAssetRepository(AssetManager assets) {
        _Assets = assets;
        load();
    }

    /**
     * Adds (or replaces) a music track of the host's: its id, its title and the path of its
     * file.
     */
    public void addMusic(int id, String name, String fileName) {
        VideoEditBean bean = new VideoEditBean();
        bean.type = TYPE_SOUND;
        bean.id = id;
        bean.name = name;
        bean.content = fileName;
        bean.isLocal = true;
        // A track with an existing id replaces the old one in its position; a new id is appended.
        put(_SoundList, bean);
        notifyDataChange(Kind.SOUND);
    }

    // --- look-ups

    @Override
    public List<? extends AssetInfo> find(@Nonnull Kind kind) {
        // The two *_NEW kinds filter on isNew. Every other kind returns a copy of its whole list,
        // so callers can change the returned list but not the repository's; the beans themselves
        // are shared.
        switch (kind) {
            case DIY_NEW:
                return findNew(_DIYList);
            case FONT_NEW:
                return findNew(_FontList);
            default:
                return new ArrayList<>(getList(kind));
        }
    }

    @Override
    public AssetInfo find(@Nonnull Kind kind, long id) {
        // Linear search that returns the first bean with that id, or null.
        return findById(getList(kind), id);
    }

    @Override
    public List<? extends AssetInfo> findGroup(@Nonnull Kind kind, int group_id) {
        // Only fonts carry a group id other than 0 (GROUP_FONT), so findGroup(Kind.FONT, 200)
        // returns every font and DIY overlays match on their category's id.
        ArrayList<VideoEditBean> list = new ArrayList<>();
        for (VideoEditBean bean : getList(kind)) {
            if (bean.categoryId == group_id) {
                // Side effect: refreshes specialFontStatus on overlays that need a font, unless it
                // is already 2. For example, an overlay with fonttype 12 gets 1 if font 12 is
                // listed and local, and 0 otherwise.
                if (bean.fonttype > 0 && bean.specialFontStatus != 2) {
                    // a DIY overlay that needs a font: is the font here?
                    VideoEditBean font = findById(_FontList, bean.fonttype);
                    bean.specialFontStatus = font != null && font.isLocal ? 1 : 0;
                }
                list.add(bean);
            }
        }
        return list;
    }

    @Override
    public List<? extends AssetGroup> getGroupList(@Nonnull Kind kind) {
        // Only DIY has groups; any other kind gets a new empty list.
        if (kind == Kind.DIY) {
            return new ArrayList<>(_CategoryList);
        }
        return new ArrayList<AssetGroup>();
    }

    @Override
    public AssetInfo resolveAsset(@Nonnull AssetID asset_id) {
        List<VideoEditBean> list = getListByType(asset_id.type);
        // An unknown type gives null rather than an exception.
        return list == null ? null : findById(list, asset_id.id);
    }

    @Override
    public AssetBundle resolveAssetBundle(@Nonnull AssetID asset_id) {
        AssetInfo info = resolveAsset(asset_id);
        return info == null ? null : info.getContent();
    }

    /**
     * Offers the asset's share text to the apps that take it. Unlocking would be the answer of
     * the share's receiver, which the SDK has none of: the asset stays locked.
     */
    @Override
    public void shareToWX(Context context, String title, String thumbnailUrl, String shareUrl,
                          String desc, int type, long id) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Example: desc "Hi" and shareUrl "u" give "Hi u". A null url sends the description alone,
        // and a null description sends the url alone.
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl == null ? desc : desc == null ? shareUrl : desc + " " + shareUrl);
        // The chooser lists the apps that accept plain text, titled with the share title.
        context.startActivity(Intent.createChooser(intent, title));
    }

    @Override
    public TypefaceConfig resolveTypeface(String name) {
        // Matches the first font whose name equals the given one; the result is null if no font
        // has that name or its typeface cannot be loaded.
        for (VideoEditBean font : _FontList) {
            if (font.name != null && font.name.equals(name)) {
                Typeface typeface = _FontResolver.getTypefaceByFont(font.id);
                return typeface == null ? null : new TypefaceConfig(typeface);
            }
        }
        return null;
    }

    @Override
    public FontResolver getFontResolver() {
        return _FontResolver;
    }

    @Override
    public DownloadManager getDownloadManager() {
        // Built on first use; getPasterCategoryDownload returns the same instance.
        if (_DownloadManager == null) {
            _DownloadManager = new AssetDownloadManagerImpl(this);
        }
        return _DownloadManager;
    }

    @Override
    public DownloadManager getPasterCategoryDownload() {
        return getDownloadManager();
    }

    @Override
    public RepositoryEditor getEditor() {
        // This repository edits itself; the RepositoryEditor methods below change the same lists.
        return this;
    }

    // --- "new" marks

    /**
     * Clears the asset's "new" mark.
     */
    @Override
    public boolean onAssetUsed(@Nonnull AssetInfo info) {
        // Every list holds VideoEditBean, so any asset resolveAsset finds passes this cast. The
        // method returns false for an unknown asset or one already cleared, and sends no
        // notification then.
        VideoEditBean bean = (VideoEditBean) resolveAsset(info.getAssetID());
        if (bean == null || !bean.isNew) {
            return false;
        }
        bean.isNew = false;
        // For example, a DIY bean (type 8) maps to Kind.DIY and notifies DIY_NEW.
        notifyDataChange(getNewKind(bean.type));
        return true;
    }

    @Override
    public void clearNew(@Nonnull Kind kind) {
        boolean changed = false;
        // getList maps DIY_NEW to the DIY list and FONT_NEW to the font list, so clearing either
        // *_NEW kind clears its base list.
        for (VideoEditBean bean : getList(kind)) {
            if (bean.isNew) {
                bean.isNew = false;
                changed = true;
            }
        }
        // Listeners hear nothing when no bean was new.
        if (changed) {
            notifyDataChange(kind == Kind.DIY ? Kind.DIY_NEW : kind == Kind.FONT ? Kind.FONT_NEW : kind);
        }
    }

    // --- DIY overlays

    @Override
    public List<DIYOverlayCategory> getDIYOverlayCategoryList() {
        // A copy of the list; the category objects are shared.
        return new ArrayList<>(_CategoryList);
    }

    @Override
    public List<? extends AssetInfo> getDIYOverlayListByCategory(int categoryId) {
        return findGroup(Kind.DIY, categoryId);
    }

    /**
     * Records how many of the category's overlays are still new, and that it has been
     * recommended.
     */
    @Override
    public void updateDIYCategoryRecommendNews(int categoryId, int isNew, boolean recommended) {
        DIYOverlayCategory category = findCategory(categoryId);
        if (category == null) {
            // An unknown category is ignored without notification.
            return;
        }
        category.isNew = isNew;
        // recommend only moves from 0 to 1: a nonzero value is kept, and passing false never
        // clears it.
        if (recommended && category.recommend == 0) {
            category.recommend = 1;
        }
        notifyDataChange(Kind.DIY_NEW);
    }

    @Override
    public PasterLocalInfo getLocalInfo(long localId) {
        // localId is a DIY overlay id. The local path is the bean's content: the folder from the
        // index or from a download, or null when not downloaded.
        VideoEditBean bean = findById(_DIYList, localId);
        if (bean == null) {
            return null;
        }
        PasterLocalInfo info = new PasterLocalInfo();
        info.setIsLocal(bean.isLocal ? 1 : 0);
        info.setLocalPath(bean.content);
        return info;
    }

    // --- changes

    @Override
    public boolean addAsset(AssetInfo assetInfo) {
        // An unknown type returns false and changes nothing. A known one replaces or appends by
        // id; MV music notifies SOUND, because getKind maps it there.
        List<VideoEditBean> list = getListByType(assetInfo.getType());
        if (list == null) {
            return false;
        }
        put(list, (VideoEditBean) assetInfo);
        notifyDataChange(getKind(assetInfo.getType()));
        return true;
    }

    /**
     * A font (resource type 5) or DIY overlay (any other type: the DIY chooser leaves it unset)
     * has been downloaded to the item's local path (or its download dropped, with no path).
     */
    @Override
    public void updateResourceItem(ResourceItem item) {
        // The lookup is by id within the chosen list; an id not in that list is ignored.
        VideoEditBean bean = findById(item.getResourceType() == TYPE_FONT ? _FontList : _DIYList, item.getId());
        if (bean == null) {
            return;
        }
        bean.content = item.getLocalPath();
        // A null local path marks the asset as not downloaded.
        bean.isLocal = bean.content != null;
        if (bean.type == TYPE_DIY) {
            // For example, content "d/3" gives media "d/3/content.mkv"; a dropped download clears
            // it.
            bean.media = bean.isLocal ? bean.content + "/" + DIY_MEDIA : null;
        }
        if (bean.type == TYPE_FONT) {
            // Every overlay using this font takes its new state, overwriting any status, 2
            // included.
            for (VideoEditBean diy : _DIYList) {
                if (diy.fonttype == bean.id) {
                    diy.specialFontStatus = bean.isLocal ? 1 : 0;
                }
            }
            notifyDataChange(Kind.FONT);
            notifyDataChange(Kind.FONT_NEW);
        } else {
            notifyDataChange(Kind.DIY_NEW);
        }
    }

    @Override
    public void updatePaster(DIYOverlaySpecies species) {
        // Handled by the AssetGroup overload.
        updatePaster((AssetGroup) species);
    }

    /**
     * A category's download state changed.
     */
    @Override
    public void updatePaster(AssetGroup group) {
        DIYOverlayCategory category = findCategory(group.getGroupId());
        if (category == null) {
            return;
        }
        // When the caller passes the stored object itself, its fields already hold the new state.
        // Otherwise the group must be a DIYOverlayCategory, and its three state fields are copied
        // in.
        if (category != group) {
            DIYOverlayCategory value = (DIYOverlayCategory) group;
            category.isLocal = value.isLocal;
            category.isNew = value.isNew;
            category.isNewRecommend = value.isNewRecommend;
        }
        // Notifies DIY, not DIY_NEW.
        notifyDataChange(Kind.DIY);
    }

    // --- fonts

    /**
     * Fonts by id: 1 is the system's; the others are this repository's fonts, found in their
     * folder (the first .ttf or .otf file). Which font an overlay uses is kept by the overlay's
     * id.
     */
    private final class PackageFontResolver implements FontResolver {

        /**
         * Overlay id to font id.
         */
        private final Map<Long, Long> _FontMap = new HashMap<>();
        /**
         * Overlay id to font type, as given to saveFontString.
         */
        private final Map<Long, Integer> _FontTypes = new HashMap<>();
        /**
         * Font id to loaded Typeface; font 1 is never stored here.
         */
        private final Map<Long, Typeface> _TypefaceCache = new HashMap<>();

        @Override
        public Typeface getTypeface(long id) {
            // Two steps: overlay id to font id, then font id to Typeface. An overlay with no
            // record maps to -1, which gives null.
            return getTypefaceByFont(getFontIdValue(id));
        }

        @Override
        public int getFontType(long id) {
            Integer type = _FontTypes.get(id);
            // -1 when no font type was saved for the overlay.
            return type == null ? -1 : type;
        }

        @Override
        public long getFontIdValue(long id) {
            Long font = _FontMap.get(id);
            return font == null ? -1 : font;
        }

        @Override
        public void saveFontString(Long id, Long font, Integer fontType) {
            _FontMap.put(id, font);
            _FontTypes.put(id, fontType);
            // The cached Typeface for that font is dropped, so the next request loads it again
            // from its folder.
            _TypefaceCache.remove(font);
        }

        @Override
        public boolean isFontExit(long fontId) {
            // The system font needs no bean and no download.
            if (fontId == 1) {
                return true;
            }
            VideoEditBean font = findById(_FontList, fontId);
            return font != null && font.isLocal;
        }

        @Override
        public void removeFontById(Long font) {
            // Keys are collected first, because removing entries while iterating the entry set
            // would throw ConcurrentModificationException. Only the mappings go; the font's cached
            // Typeface stays.
            ArrayList<Long> list = new ArrayList<>();
            for (Map.Entry<Long, Long> entry : _FontMap.entrySet()) {
                if (font.equals(entry.getValue())) {
                    list.add(entry.getKey());
                }
            }
            for (Long id : list) {
                _FontMap.remove(id);
                _FontTypes.remove(id);
            }
        }

        @Override
        public Typeface getTypefaceByFont(long fontId) {
            // Covers the -1 that getFontIdValue returns for an unknown overlay.
            if (fontId < 0) {
                return null;
            }
            if (fontId == 1) {
                return Typeface.DEFAULT;
            }
            Typeface typeface = _TypefaceCache.get(fontId);
            if (typeface != null) {
                return typeface;
            }
            VideoEditBean font = findById(_FontList, fontId);
            if (font == null || font.content == null) {
                return null;
            }
            // A failed load is not cached, so each later call tries again.
            typeface = loadTypeface(font.content);
            if (typeface != null) {
                _TypefaceCache.put(fontId, typeface);
            }
            return typeface;
        }
    }

    /**
     * Returns the first .ttf or .otf in the folder's listing order, or null when there is none or
     * the read fails; errors are logged, not thrown.
     */
    private Typeface loadTypeface(String dir) {
        try {
            if (dir.startsWith(SCHEME_ASSETS)) {
                String path = dir.substring(SCHEME_ASSETS.length());
                for (String name : _Assets.list(path)) {
                    if (isFontFile(name)) {
                        return Typeface.createFromAsset(_Assets, path + "/" + name);
                    }
                }
            } else {
                // listFiles gives null when the path is not a readable directory; that case falls
                // through to null.
                File[] files = new File(dir.startsWith(SCHEME_FILE) ? dir.substring(SCHEME_FILE.length()) : dir).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (isFontFile(file.getName())) {
                            return Typeface.createFromFile(file);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "failed to load font: " + dir, e);
        }
        return null;
    }

    private static boolean isFontFile(String name) {
        // The check ignores case: "A.TTF" and "b.otf" both match.
        String lower = name.toLowerCase();
        return lower.endsWith(".ttf") || lower.endsWith(".otf");
    }

    // --- the lists

    private List<VideoEditBean> getList(Kind kind) {
        // MV music has no Kind of its own, so it is reachable only by type. The default covers
        // DIY, DIY_NEW and any other kind.
        switch (kind) {
            case SOUND:
                return _SoundList;
            case MV:
                return _MVList;
            case FILTER:
                return _FilterList;
            case FONT:
            case FONT_NEW:
                return _FontList;
            default:
                return _DIYList;
        }
    }

    private List<VideoEditBean> getListByType(int type) {
        switch (type) {
            case TYPE_SOUND:
                return _SoundList;
            case TYPE_FILTER:
                return _FilterList;
            case TYPE_FONT:
                return _FontList;
            case TYPE_MV:
                return _MVList;
            case TYPE_DIY:
                return _DIYList;
            case TYPE_MV_MUSIC:
                return _MVMusicList;
            default:
                return null;
        }
    }

    /**
     * MV music maps to SOUND, and any unknown type maps to DIY.
     */
    private static Kind getKind(int type) {
        switch (type) {
            case TYPE_SOUND:
            case TYPE_MV_MUSIC:
                return Kind.SOUND;
            case TYPE_FILTER:
                return Kind.FILTER;
            case TYPE_FONT:
                return Kind.FONT;
            case TYPE_MV:
                return Kind.MV;
            default:
                return Kind.DIY;
        }
    }

    /**
     * Moves DIY and FONT to their *_NEW kinds and leaves the rest unchanged.
     */
    private static Kind getNewKind(int type) {
        Kind kind = getKind(type);
        return kind == Kind.DIY ? Kind.DIY_NEW : kind == Kind.FONT ? Kind.FONT_NEW : kind;
    }

    /**
     * A new list each call; the beans are shared.
     */
    private static List<VideoEditBean> findNew(List<VideoEditBean> list) {
        ArrayList<VideoEditBean> result = new ArrayList<>();
        for (VideoEditBean bean : list) {
            if (bean.isNew) {
                result.add(bean);
            }
        }
        return result;
    }

    /**
     * Returns the first match, since beans read from the index are appended without a check for
     * duplicate ids.
     */
    private static VideoEditBean findById(List<VideoEditBean> list, long id) {
        for (VideoEditBean bean : list) {
            if (bean.id == id) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Replaces the first bean with the same id, keeping its position; otherwise appends.
     */
    private static void put(List<VideoEditBean> list, VideoEditBean bean) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == bean.id) {
                list.set(i, bean);
                return;
            }
        }
        list.add(bean);
    }

    private DIYOverlayCategory findCategory(int id) {
        for (DIYOverlayCategory category : _CategoryList) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    // --- the shipped index

    /**
     * Reads the index; an index that cannot be read leaves the lists empty.
     */
    private void load() {
        // Every read or parse failure returns before any list is filled, so the lists stay empty
        // rather than partly filled.
        JSONObject index;
        try {
            index = new JSONObject(readAsset(INDEX));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "failed to read " + INDEX, e);
            return;
        }
        // Fonts go into group GROUP_FONT; music, MVs and filters go into group 0.
        readList(index.optJSONArray("music"), TYPE_SOUND, 0, _SoundList);
        readList(index.optJSONArray("mv"), TYPE_MV, 0, _MVList);
        readList(index.optJSONArray("filter"), TYPE_FILTER, 0, _FilterList);
        readList(index.optJSONArray("font"), TYPE_FONT, GROUP_FONT, _FontList);

        // Each MV with a sound gets a music bean of type 9 under the MV's id, so resolveAsset with
        // that type and the MV's id finds its track.
        for (VideoEditBean mv : _MVList) {
            if (mv.sound != null) {
                VideoEditBean music = new VideoEditBean();
                music.type = TYPE_MV_MUSIC;
                music.id = mv.id;
                music.name = mv.name;
                music.content = mv.sound;
                music.isLocal = true;
                _MVMusicList.add(music);
            }
        }

        JSONArray categories = index.optJSONArray("diy");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject json = categories.optJSONObject(i);
            DIYOverlayCategory category = new DIYOverlayCategory();
            // A missing field reads as 0, false or null.
            category.id = json.optInt("id");
            category.name = json.optString("name", null);
            category.categoryName = category.name;
            category.description = json.optString("description", null);
            category.isLocal = json.optInt("isLocal");
            category.isNew = json.optInt("isNew");
            category.isNewRecommend = json.optInt("isNewRecommend");
            category.recommend = json.optInt("recommend");
            category.isLocked = json.optBoolean("isLocked");
            category.shareTitle = json.optString("shareTitle", null);
            category.shareText = json.optString("shareText", null);
            category.shareUrl = json.optString("shareUrl", null);
            category.shareIcon = json.optString("shareIcon", null);
            _CategoryList.add(category);
            // The overlays take the category's id as their group, which findGroup and
            // getDIYOverlayListByCategory rely on.
            readList(json.optJSONArray("items"), TYPE_DIY, category.id, _DIYList);
        }
        // Only overlays shipped with content get a media path here; downloaded ones get theirs in
        // updateResourceItem.
        for (VideoEditBean diy : _DIYList) {
            if (diy.isLocal) {
                diy.media = diy.content + "/" + DIY_MEDIA;
            }
        }
        for (VideoEditBean font : _FontList) {
            font.media = TEXT_SAMPLE + "/" + DIY_MEDIA;
        }
    }

    private static void readList(JSONArray array, int type, int group_id, List<VideoEditBean> list) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            VideoEditBean bean = new VideoEditBean();
            bean.type = type;
            // A missing id reads as 0.
            bean.id = json.optLong("id");
            bean.categoryId = group_id;
            bean.name = json.optString("name", null);
            bean.icon = json.optString("icon", null);
            bean.banner = json.optString("banner", null);
            bean.content = json.optString("content", null);
            bean.sound = json.optString("sound", null);
            bean.resourceUrl = json.optString("resourceUrl", null);
            bean.fonttype = json.optInt("fonttype");
            bean.recommend = json.optInt("recommend");
            bean.isNew = json.optBoolean("isNew");
            bean.isLocked = json.optBoolean("isLocked");
            bean.shareTitle = json.optString("shareTitle", null);
            bean.shareText = json.optString("shareText", null);
            bean.shareUrl = json.optString("shareUrl", null);
            bean.shareIcon = json.optString("shareIcon", null);
            // An entry without content counts as not downloaded.
            bean.isLocal = bean.content != null;
            list.add(bean);
        }
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8; the stream is
     * closed even when reading fails.
     */
    private String readAsset(String name) throws IOException {
        InputStream in = _Assets.open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private final AssetManager _Assets;

    /**
     * One list per type. put keeps ids unique for later additions; the index alone may still hold
     * duplicates.
     */
    private final ArrayList<VideoEditBean> _SoundList = new ArrayList<>();
    private final ArrayList<VideoEditBean> _MVList = new ArrayList<>();
    /**
     * Filled only by load, from the MVs' sounds.
     */
    private final ArrayList<VideoEditBean> _MVMusicList = new ArrayList<>();
    private final ArrayList<VideoEditBean> _FilterList = new ArrayList<>();
    private final ArrayList<VideoEditBean> _FontList = new ArrayList<>();
    private final ArrayList<VideoEditBean> _DIYList = new ArrayList<>();
    private final ArrayList<DIYOverlayCategory> _CategoryList = new ArrayList<>();

    /**
     * An inner class, so it reads this repository's font list directly.
     */
    private final PackageFontResolver _FontResolver = new PackageFontResolver();

    /**
     * Null until getDownloadManager first runs.
     */
    private AssetDownloadManagerImpl _DownloadManager;
}

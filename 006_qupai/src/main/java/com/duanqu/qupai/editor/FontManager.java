/*
 * Records which font each sticker uses, keyed by sticker id, as a font id plus a font type, and
 * turns those font ids into Android Typeface objects. init must run first: it opens the
 * SharedPreferences that the save methods write to, and it rebuilds both maps from one stored
 * string. saveFontString and removeFontById change the maps and then rewrite that whole string.
 * getTypeface resolves a sticker id to its font id, then to a path (a bundled asset or a folder in
 * the unzipped resource directory), then to a Typeface, which it caches by font id.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FontManager {
    /**
     * The stored string joins entries with "_" and splits each entry with ":" into sticker id,
     * font id and font type, so "5:3:1_7:0:2" means sticker 5 uses font 3 with type 1, and sticker
     * 7 uses font 0 with type 2.
     */
    private static final String KEY_SEPARATED = ":";
    private static final String VALUE_SEPARATED = "_";
    private static final String SCHEME_ASSET = "assets://";
    private static final String SCHEME_FILE = "file://";

    private static final String KEY_FONT = "com.duanqu.qupai.editor.paster_font_use";
    private Map<Long, Long> fontMap = new HashMap<>(); //key:sticker id; value: font id
    private Map<Long, Integer> fontTypes = new HashMap<>(); //key:sticker id; value: font type
    private SharedPreferences sharedPreferences;

    /**
     * Keyed by font id, so stickers that share a font share one Typeface.
     */
    private final HashMap<Long, Typeface> typefaceCache = new HashMap<>();

    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME, Context.MODE_PRIVATE);
        String fonts = sharedPreferences.getString(KEY_FONT, null);
        if (TextUtils.isEmpty(fonts)) {
            return;
        }
        generateFontMapFromString(fonts);
    }

    /**
     * Every entry must have three numeric fields, or parsing throws NumberFormatException or
     * ArrayIndexOutOfBoundsException partway through. Cached typefaces survive only if some parsed
     * entry still uses their font id; all others are dropped.
     */
    private void generateFontMapFromString(String fonts) {
        fontMap.clear();
        fontTypes.clear();
        HashMap<Long, Typeface> cache = new HashMap<Long, Typeface>();
        String[] ss = fonts.split(VALUE_SEPARATED);
        for (String s : ss) {
            String[] values = s.split(KEY_SEPARATED);
            Long id = Long.parseLong(values[0]);
            Long fontId = Long.parseLong(values[1]);
            Integer fontType = Integer.parseInt(values[2]);
            fontMap.put(id, fontId);
            fontTypes.put(id, fontType);
            if (typefaceCache.containsKey(fontId)) {
                cache.put(fontId, typefaceCache.get(fontId));
            }
        }
        typefaceCache.clear();
        typefaceCache.putAll(cache);
    }

    /**
     * Returns -1 when the sticker has no recorded font.
     */
    public int getFontType(long id) {
        Integer fonttype = fontTypes.get(id);
        if (fonttype == null) {
            return -1;
        }
        return fonttype;
    }

    public Long getFontId(long id) {
        return fontMap.get(id);
    }

    private String getFontPath(Context context, long fontId) {
        String path;
        // ids from 100000 on are built-in fonts shipped in the assets
        if (fontId >= 100000L) {
            path = SCHEME_ASSET + "fonts/SentyTEA-Regular.ttf";
        } else {
            File asset_root_dir = FileUtils.getResourcesUnzipPath(context);
            if (asset_root_dir == null) {
                path = null;
            } else {
                path = SCHEME_FILE + asset_root_dir.getAbsolutePath() + "/Shop_Font_" + fontId;
            }
        }
        return path;
    }

    /**
     * The checks run in order: an unknown sticker gives null, font id 0 gives Typeface.DEFAULT
     * without caching, and a cached font is returned directly. Only then is the font loaded. A
     * failed load is not cached, so the next call tries again.
     */
    public Typeface getTypeface(Context context, long id) {
        Long fontId = getFontId(id);
        if (fontId == null) {
            return null;
        }
        if (fontId == 0) { //default no font use
            return Typeface.DEFAULT;
        }
        if (typefaceCache.containsKey(fontId)) {
            return typefaceCache.get(fontId);
        }
        String path = getFontPath(context, fontId);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Typeface typeface;
        if (path.startsWith(SCHEME_ASSET)) {
            // Removing the scheme leaves the asset-relative path "fonts/SentyTEA-Regular.ttf" that
            // createFromAsset expects.
            typeface = Typeface.createFromAsset(context.getAssets(), path.replace(SCHEME_ASSET, ""));
        } else {
            File f = getFontFile(path);
            if (f == null) {
                typeface = null;
            } else {
                typeface = Typeface.createFromFile(f);
            }
        }
        if (typeface != null) {
            typefaceCache.put(fontId, typeface);
        }
        return typeface;
    }

    /**
     * Returns the first .ttf or .otf entry listed in the font folder. It returns null if the path
     * is not a directory or holds no such file. listFiles gives no fixed order, so a folder with
     * several fonts may yield any of them.
     */
    private File getFontFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File f = new File(path.replace(SCHEME_FILE, ""));
        if (f.isDirectory()) {
            File[] fs = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // The suffix keeps its dot and is compared case-insensitively: "a.TTF" gives
                    // ".TTF" and is accepted, while a name with no dot is rejected.
                    int dot = filename.lastIndexOf(".");
                    if (dot < 0) {
                        return false;
                    }
                    String suffix = filename.substring(dot);
                    if (TextUtils.isEmpty(suffix)) {
                        return false;
                    } else if (suffix.equalsIgnoreCase(".ttf") || suffix.equalsIgnoreCase(".otf")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (fs == null || fs.length == 0) {
                return null;
            }
            return fs[0];
        } else {
            return null;
        }
    }

    /**
     * Evicting the cached Typeface for this font forces the next getTypeface to reload it from
     * disk. The write needs sharedPreferences, so init must have run.
     */
    public void saveFontString(Long id, Long font, Integer fontType) {
        fontMap.put(id, font);
        fontTypes.put(id, fontType);
        typefaceCache.remove(font);
        saveFontStringToSP();
    }

    public void removeFontById(Long font) {
        Set<Long> dels = new HashSet<>();
        for (Map.Entry<Long, Long> entry : fontMap.entrySet()) {
            // The == check covers a null font matching a null value. equals covers boxed Longs
            // that are equal but are different objects.
            if (entry.getValue() == font || (font != null && font.equals(entry.getValue()))) {
                dels.add(entry.getKey());
            }
        }
        // Keys are collected first and removed afterwards, because removing entries while
        // iterating entrySet would throw ConcurrentModificationException.
        for (Long key : dels) {
            fontMap.remove(key);
            fontTypes.remove(key);
        }
        saveFontStringToSP();
    }

    private void saveFontStringToSP() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, Long> entry : fontMap.entrySet()) {
            sb.append(entry.getKey()).append(KEY_SEPARATED).append(entry.getValue()).append(KEY_SEPARATED).append(fontTypes.get(entry.getKey())).append(VALUE_SEPARATED);
        }
        // Removes the trailing "_". An empty map stores an empty string, which init reads back as
        // no saved fonts.
        int last = sb.lastIndexOf(VALUE_SEPARATED);
        if (last >= 0) {
            sb.deleteCharAt(sb.lastIndexOf(VALUE_SEPARATED));
        }
        // commit writes synchronously and blocks until the value is stored.
        sharedPreferences.edit().putString(KEY_FONT, sb.toString()).commit();
    }

}

/*
 * Keeps a mapping from editor variable ids to font ids and font types, stores it in
 * SharedPreferences as one delimited string, and turns font ids into Typeface objects. The
 * constructor reads the stored string into two maps keyed by the same variable id. Each later save
 * or remove rewrites the whole string. getTypeface goes from variable id to font id, then to a
 * path, then to an asset or a file on disk, then to a Typeface. Loaded typefaces are cached per
 * font id.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.asset.FontResolver;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FontManager implements FontResolver{

    private static final String KEY_SEPARATED   =":";
    private static final String VALUE_SEPARATED ="_";

    private static final String SCHEME_FILE     = "file://";
    private static final String SCHEME_ASSET    = "assets://";
    private static final String KEY_FONT        = "com.duanqu.qupai.editor.paster_font_use";

    /**
     * Maps variable id to font id. fontTypes uses the same keys, and both maps are always updated
     * together.
     */
    private Map<Long , Long> fontMap = new HashMap<Long, Long>();

    private Map<Long , Integer> fontTypes = new HashMap<Long, Integer>();

    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * Keyed by font id, not variable id, so variables sharing a font share one Typeface.
     */
    private final HashMap<Long, Typeface> typefaceCache = new HashMap<Long, Typeface>();

    public FontManager(Context context){
        this.context = context;
        sharedPreferences = context.getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME, 0);
        init();
    }

    private void init() {
        String fonts = sharedPreferences.getString(KEY_FONT,null);
        if (TextUtils.isEmpty(fonts)){
            fontMap.clear();
            fontTypes.clear();
            typefaceCache.clear();
        }else {
            //共有三个值  varId:fontId:fonttype_varId:fontId:fonttype
            generateFontMapFromString(fonts);
        }
    }

    /**
     * 通过拼字符串生成字体缓存
     */
    private void generateFontMapFromString(String fonts){
        // For example, "5:3:0_7:2:1" gives fontMap {5→3, 7→2} and fontTypes {5→0, 7→1}. An entry
        // with fewer than three fields, or a non-numeric field, throws out of the constructor.
        fontMap.clear();
        fontTypes.clear();
        HashMap<Long ,Typeface> cache=new HashMap<Long,Typeface>();

        String[] ss = fonts.split(VALUE_SEPARATED);
        for (String s : ss){
            String values[] = s.split(KEY_SEPARATED);
            Long id = Long.parseLong(values[0]);
            Long fontId = Long.parseLong(values[1]);
            Integer fontType = Integer.parseInt(values[2]);

            fontMap.put(id,fontId);
            fontTypes.put(id, fontType);
            if(typefaceCache.containsKey(fontId)){
               cache.put(fontId, typefaceCache.get(fontId));
            }
        }
        // Keeps only the cached typefaces whose font id is still referenced by an entry.
        typefaceCache.clear();
        typefaceCache.putAll(cache);
    }


    @Override
    public int getFontType(long varId) {
        Integer fonttype = fontTypes.get(varId);
        if (null == fonttype){
            // -1 means the variable has no font.
            return -1;
        }
        return fonttype;
    }

    private Long getFontId(long varId){
        return fontMap.get(varId);
    }

    @Override
    public long getFontIdValue(long varId) {
        Long fontId = getFontId(varId);
        if (fontId == null){
            // -1 makes getTypefaceByFont return null, because it rejects negative ids.
            return -1;
        }
        return fontId;
    }

    private String getFontPath(long fontId){
        String path ;
        if (fontId == 2){
            path = SCHEME_ASSET+"Qupai/font/hkshaonv/font.ttf";
        }else {
            File asset_root_dir = AssetDownloadManagerImpl.getResourcesUnzipPath(context);
            if (asset_root_dir == null){
                path = null;
            }else {
                path = SCHEME_FILE+ asset_root_dir.getAbsolutePath()+"/Shop_Font_"+ fontId;
            }
        }
        return path;
    }

    @Override
    public Typeface getTypefaceByFont(long fontId) {
        // Order matters: negative ids return null, id 1 returns the system default without
        // touching the cache, and only then is the cache consulted.
        if(fontId < 0)
            return null;

        if(fontId == 1) {
            return Typeface.DEFAULT;
        }

        if(typefaceCache.containsKey(fontId)) {
            return typefaceCache.get(fontId);
        }

        String path = getFontPath(fontId);

        if (TextUtils.isEmpty(path))
            return null;

        Typeface typeface ;
        if (path.startsWith(SCHEME_ASSET)){
            // Stripping the scheme leaves a path relative to the APK assets folder.
            typeface = Typeface.createFromAsset(context.getAssets(),path.replace(SCHEME_ASSET, ""));
        }else {
            File f = getFontFile(path);
            if (f == null){
                typeface = null;
            }else {
                try {
                    typeface = Typeface.createFromFile(f);
                }catch (RuntimeException e){
                    e.printStackTrace();
                    typeface = null;
                }
            }
        }

        // Only successful loads are cached, so a missing or broken file is retried on every call.
        if (typeface != null)
            typefaceCache.put(fontId, typeface);

        return typeface;
    }

    @Override
    public Typeface getTypeface(long varId){
       long fontId = getFontIdValue(varId);
        return getTypefaceByFont(fontId);
    }

    private File getFontFile(String path){
        if (TextUtils.isEmpty(path)){
            return null;
        }
        // Returns the first .ttf or .otf file (case-insensitive) in the order listFiles reports.
        // Names without a dot are rejected. A plain file or a missing path gives null.
        File f = new File(path.replace(SCHEME_FILE, ""));
        if (f.isDirectory()){
            File[] fs = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    int dot = filename.lastIndexOf(".");
                    if (dot < 0){
                        return false;
                    }
                    String suffix = filename.substring(dot);
                    return !TextUtils.isEmpty(suffix) && (suffix.equalsIgnoreCase(".ttf") || suffix.equalsIgnoreCase(".otf"));
                }
            });
            if ( fs == null || fs.length == 0){
                return null;
            }else {
                return fs[0];
            }
        }else {
            return null;
        }
    }

    @Override
    public boolean isFontExit(long fontId) {
        // Ids 1 and 2 are built in or bundled, so they are reported present without checking the
        // disk.
        if (fontId == 1 || fontId == 2){
            return true;
        }
        String path = getFontPath(fontId);
        File f = getFontFile(path);
        return f != null;
    }

    @Override
    public void saveFontString(Long id, Long font ,Integer fontType) {
        fontMap.put(id, font);
        fontTypes.put(id ,fontType);

        // Drops any cached typeface for this font, so the next lookup reloads it from disk.
        typefaceCache.remove(font);

        saveFontStringToSP();
    }

    @Override
    public void removeFontById(Long font) {
        // Keys are collected first and removed afterwards, because removing while iterating
        // entrySet would throw ConcurrentModificationException.
        Set<Long> dels = new HashSet<Long>();

        for (Map.Entry<Long ,Long> entry: fontMap.entrySet()){
            if (font.equals(entry.getValue())){
                dels.add(entry.getKey());
            }
        }
        for (Long key : dels){
            fontMap.remove(key);
            fontTypes.remove(key);
        }

        saveFontStringToSP();
    }


    private void saveFontStringToSP() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long ,Long> entry : fontMap.entrySet()){
            // For example, {5→3} with type 0 builds "5:3:0_". The trailing separator is then
            // removed. An empty map stores "", which init treats as having no fonts.
            sb.append(entry.getKey()).append(KEY_SEPARATED).append(entry.getValue()).append(KEY_SEPARATED).append(fontTypes.get(entry.getKey())).append(VALUE_SEPARATED);
        }
        //去除最后一个分隔符
        int last =sb.lastIndexOf(VALUE_SEPARATED);
        if (last >= 0){
            sb.deleteCharAt(sb.lastIndexOf(VALUE_SEPARATED));
        }
        // apply() commits asynchronously. The in-memory maps are already current, so lookups made
        // right away see the change.
        sharedPreferences.edit().putString(KEY_FONT, sb.toString()).apply();
    }
}

/*
 * Remembers which font each item id uses, along with a font type for each id, and loads Typefaces
 * by font id through a cache. The mapping is kept in memory and persisted in the resource-tips
 * preferences as a single string of id:fontId:type entries joined by underscores. init rebuilds
 * the maps from that string, and saveFontString and removeFontById write it back after each
 * change. getTypeface resolves an item id to its font id; getTypefaceByFont then returns the
 * cached Typeface or loads one. Font 1 is the system default, font 2 is a bundled asset, and any
 * other font is the first .ttf or .otf file in its Shop_Font directory.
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
    private static final String KEY_SEPARATED=":";
    private static final String VALUE_SEPARATED="_";

    private static final String SCHEME_ASSET = "assets://";
    private static final String SCHEME_FILE = "file://";

    private static final String KEY_FONT = "com.duanqu.qupai.editor.paster_font_use";

    /**
     * Maps item id to font id; fontTypes uses the same keys.
     */
    private Map<Long, Long> fontMap = new HashMap<Long, Long>();

    private Map<Long,Integer> fontTypes=new HashMap<>();

    /**
     * Maps font id to a loaded Typeface; only successful loads are stored.
     */
    private final HashMap<Long, Typeface> typefaceCache = new HashMap<>();
    private SharedPreferences sharedPreferences;
    private Context context;


    public FontManager(Context context) {
        this.context=context;
        sharedPreferences=context.getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME,Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved choices; an empty or missing string clears both maps and the cache.
     */
    public void init(){
        String fontString=sharedPreferences.getString(KEY_FONT,null);
        if( TextUtils.isEmpty(fontString)){
            fontMap.clear();
            fontTypes.clear();
            typefaceCache.clear();
            return;
        }
        generateFontMapFromString(fontString);
    }

    /**
     * Each entry needs three numeric fields. For example, "7:12:0_8:2:1" maps id 7 to font 12 with
     * type 0, and id 8 to font 2 with type 1. Cached Typefaces are kept only for fonts that are
     * still referenced.
     */
    private void generateFontMapFromString(String fontString) {
        fontMap.clear();
        fontTypes.clear();
        HashMap<Long,Typeface> cache=new HashMap<>();
        String[] ss = fontString.split(VALUE_SEPARATED);
        for(String s:ss){
            String[] values=s.split(KEY_SEPARATED);
            Long id = Long.parseLong(values[0]);
            Long fontId=Long.parseLong(values[1]);
            Integer fontType = Integer.parseInt(values[2]);
            fontMap.put(id, fontId);
            fontTypes.put(id,fontType);
            //保留仍在使用的字体缓存
            if(typefaceCache.containsKey(fontId)){
                cache.put(fontId,typefaceCache.get(fontId));
            }
        }
        typefaceCache.clear();
        typefaceCache.putAll(cache);
    }

    /**
     * Returns -1 when the id has no saved type.
     */
    public int getFontType(long id){
        Integer fonttype = fontTypes.get(id);
        if(fonttype==null){
            return -1;
        }else {
            return fonttype;
        }
    }

    private Long getFontId(long id){
        return fontMap.get(id);
    }


    /**
     * Returns -1 when the id is unmapped; getTypefaceByFont treats any negative font id as no
     * font.
     */
    public long getFontIdValue(long id){
        Long fontId = getFontId(id);
        if (fontId==null){
            return -1;
        }else {
            return fontId;
        }
    }

    /**
     * Returns null when the unzip directory is unavailable. Otherwise the path names a directory,
     * which getFontFile resolves to a font file.
     */
    private String getFontPath(long fontId){
        String path;
        if (fontId == 2) {
            path=SCHEME_ASSET+"Qupai/font/hkshaonv/font.ttf";
        } else {
            File asset_root_dir = FileUtils.getResourcesUnzipPath(this.context);
            if (asset_root_dir == null) {
                path=null;
            } else {
                path = SCHEME_FILE +asset_root_dir.getAbsolutePath() + "/Shop_Font_"+fontId;
            }
        }
        return path;
    }

    /**
     * Each font is loaded once: a cache hit is returned first, then the font is loaded from the
     * asset or the file. A failed load returns null and is not cached, so the next call tries
     * again.
     */
    public Typeface getTypefaceByFont(long fontId) {
        if (fontId < 0)
            return null;
        if (fontId == 1) {
            return Typeface.DEFAULT;
        }

        if(typefaceCache.containsKey(fontId)){
            return typefaceCache.get(fontId);
        }
        final String path=getFontPath(fontId);
        if(TextUtils.isEmpty(path)){
            return null;
        }
        Typeface typeface;
        if (path.startsWith(SCHEME_ASSET)) {
            typeface = Typeface.createFromAsset(context.getAssets(), path.replace(SCHEME_ASSET, ""));
        }else {
            File f=getFontFile(path);
            if(f==null){
                typeface=null;
            }else {
                try{
                    typeface = Typeface.createFromFile(f);
                }catch (RuntimeException r){
                    r.printStackTrace();
                    typeface=null;
                }

            }
        }
        if(typeface!=null) {
            typefaceCache.put(fontId, typeface);
        }
        return typeface;
    }

    public Typeface getTypeface(long id) {
        final long fontId=getFontIdValue(id);
        return getTypefaceByFont(fontId);
    }

    /**
     * Only directories are accepted. The first listed file ending in .ttf or .otf, in any letter
     * case, is used. The order of listFiles is not defined, so a directory holding several fonts
     * may return any one of them.
     */
    private File getFontFile(String path){
        if(TextUtils.isEmpty(path)){
            return null;
        }
        File f=new File(path.replace(SCHEME_FILE,""));
        if(f.isDirectory()){
            File[] fs = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    int dot = filename.lastIndexOf(".");
                    String suffix = dot < 0 ? "" : filename.substring(dot);
                    if (TextUtils.isEmpty(suffix)) {
                        return false;
                    }
                    if (!suffix.equalsIgnoreCase(".ttf") && !suffix.equalsIgnoreCase(".otf")) {
                        return false;
                    }
                    return true;
                }
            });
            if(fs==null||fs.length==0){
                return null;
            }
            return fs[0];
        }else {
            return null;
        }

    }

    /**
     * Fonts 1 and 2 always count as present, because they come from the system and the app assets.
     * Any other font needs a font file in its directory.
     */
    public boolean isFontExit(long fontId){
        if(fontId==1||fontId==2){
            return true;
        }
        final String path=getFontPath(fontId);
        if(TextUtils.isEmpty(path)){
            return false;
        }
        File f=getFontFile(path);
        if(f==null){
            return false;
        }
        return true;
    }




    /**
     * Removes the cached Typeface for this font so the next lookup reloads it from disk, then
     * persists the whole map.
     */
    public void saveFontString(Long id,Long font, Integer fontType) {
        fontMap.put(id,font);
        fontTypes.put(id,fontType);
        typefaceCache.remove(font);
        saveFontStringToSP();
    }

    /**
     * Unmaps every item id that uses this font. The keys are collected first, because removing
     * entries while iterating the entry set would throw ConcurrentModificationException.
     */
    public void removeFontById(Long font) {

        Set<Long> dels=new HashSet<>();

        for(Map.Entry<Long,Long> entry:fontMap.entrySet()){
            if(font.equals(entry.getValue())){
               dels.add(entry.getKey());
            }
        }
        for(Long key:dels){
            fontMap.remove(key);
            fontTypes.remove(key);
        }

        saveFontStringToSP();

    }

    /**
     * Appends every entry followed by an underscore, then deletes the last underscore, so
     * "7:12:0_" becomes "7:12:0". An empty map stores an empty string, which init treats as no
     * saved fonts.
     */
    private void saveFontStringToSP() {
        StringBuilder sb=new StringBuilder();
        for(Map.Entry<Long,Long> entry:fontMap.entrySet()){
            sb.append(entry.getKey()).append(KEY_SEPARATED).append(entry.getValue()).append(KEY_SEPARATED).append(fontTypes.get(entry.getKey())).append(VALUE_SEPARATED);
        }
        int last=sb.lastIndexOf(VALUE_SEPARATED);
        if(last>=0){
            sb.deleteCharAt(sb.lastIndexOf(VALUE_SEPARATED));
        }



        sharedPreferences.edit().putString(KEY_FONT,sb.toString()).commit();
    }
}

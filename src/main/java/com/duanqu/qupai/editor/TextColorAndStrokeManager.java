/*
 * Keeps text color, stroke color and a stroke flag for each id in memory, and mirrors the whole
 * map into one SharedPreferences string. init must run before the getters can see saved values.
 * Each save rewrites the entire string from the map. Records are joined by '_' and fields by ':'.
 * Example: id 7 with stroke on, color -1 and stroke color 5 is stored as 7:1:-1:5.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.bean.TextColorAndStroke;

import java.util.HashMap;
import java.util.Map;

/**
 * 文字颜色和描边
 */
public class TextColorAndStrokeManager {

    /**
     * 文字颜色和描边的值，当前存储的格式为：id:isStroke(描边是否使用):color:strokeColor_id...
     */
    private static final String KEY_COLORANDSTROKE = "com.duanqu.qupai.editor.paster_text_color_stroke_use";

    /**
     * Starts empty and is filled only by init or by saves.
     */
    private Map<Long,TextColorAndStroke> textColorAndStrokeMap = new HashMap<>();
    private SharedPreferences sharedPreferences;

    public TextColorAndStrokeManager(Context context){
        // Shares the preferences file named by VideoActivity.PREF_RES_TIPS_NAME and stores its
        // data under KEY_COLORANDSTROKE.
        sharedPreferences = context.getSharedPreferences(VideoActivity.PREF_RES_TIPS_NAME, Context.MODE_PRIVATE);
    }

    public void init(){
        String fonts = sharedPreferences.getString(KEY_COLORANDSTROKE, null);
        // A missing or empty string clears the map.
        if(TextUtils.isEmpty(fonts)){
            textColorAndStrokeMap.clear();
            return;
        }
        generateTextColorAndStrokeFromString(fonts);
    }

    private void generateTextColorAndStrokeFromString(String fonts){
        textColorAndStrokeMap.clear();
        // Each record needs four integer fields. A short or non-numeric record throws mid-loop,
        // which leaves the earlier records in the map.
        String[] ss = fonts.split(VALUE_SEPARATED);
        for(String s : ss){
            String[] values = s.split(KEY_SEPARATED);
            Long id = Long.parseLong(values[0]);
            int isStroke = Integer.parseInt(values[1]);
            int textColor = Integer.parseInt(values[2]);
            int strokeColor = Integer.parseInt(values[3]);
            TextColorAndStroke item = new TextColorAndStroke();
            // Any positive flag means stroke on; zero or a negative flag means off.
            item.isStroke = isStroke > 0 ? true : false;
            item.color = textColor;
            item.strokeColor = strokeColor;
            textColorAndStrokeMap.put(id, item);
        }
    }

    /**
     * Returns null when the id has no record.
     */
    public Integer getTextColor(long id){
        TextColorAndStroke colorAndStroke = textColorAndStrokeMap.get(id);
        if(colorAndStroke != null){
            return colorAndStroke.color;
        }
        return null;
    }

    public Integer getStrokeColor(long id){
        TextColorAndStroke colorAndStroke = textColorAndStrokeMap.get(id);
        if(colorAndStroke != null){
            return colorAndStroke.strokeColor;
        }
        return null;
    }

    /**
     * An id with no record reports no stroke.
     */
    public boolean isStroke(long id){
        TextColorAndStroke colorAndStroke = textColorAndStrokeMap.get(id);
        if(colorAndStroke != null){
            return colorAndStroke.isStroke;
        }
        return false;
    }

    public void saveTextColorAndStrokeString(Long id, int color, int stroke, boolean isStroke){
        // An existing record is updated in place, and a new one is created otherwise. Every call
        // persists the whole map.
        TextColorAndStroke item = textColorAndStrokeMap.get(id);
        if(item == null){
            item = new TextColorAndStroke();
        }
        item.isStroke = isStroke;
        item.color = color;
        item.strokeColor = stroke;
        textColorAndStrokeMap.put(id, item);
        saveTextColorAndStrokeStringToSP();
    }

    private void saveTextColorAndStrokeStringToSP(){
        StringBuilder sb = new StringBuilder();
        int isStroke,textColor,strokeColor;
        TextColorAndStroke item;
        for(Map.Entry<Long, TextColorAndStroke> entry : textColorAndStrokeMap.entrySet()){
            item = entry.getValue();
            isStroke = item.isStroke ? 1 : 0;
            textColor = item.color;
            strokeColor = item.strokeColor;
            sb.append(entry.getKey()).append(KEY_SEPARATED)
                    .append(isStroke).append(KEY_SEPARATED)
                    .append(textColor).append(KEY_SEPARATED)
                    .append(strokeColor).append(VALUE_SEPARATED);
        }

        // Removes the trailing '_' after the last record; an empty map is stored as an empty
        // string.
        int indexOfLast = sb.lastIndexOf(VALUE_SEPARATED);
        if( indexOfLast >= 0 ){
            sb.deleteCharAt(sb.lastIndexOf(VALUE_SEPARATED));
        }
        // commit writes synchronously on the calling thread.
        sharedPreferences.edit().putString(KEY_COLORANDSTROKE, sb.toString()).commit();
    }


    /**
     * Both separators are also passed to String.split as regexes, where '_' and ':' match only
     * themselves.
     */
    private static final String VALUE_SEPARATED = "_";
    private static final String KEY_SEPARATED = ":";
}

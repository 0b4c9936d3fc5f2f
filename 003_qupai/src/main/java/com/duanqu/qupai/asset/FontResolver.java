package com.duanqu.qupai.asset;

import android.graphics.Typeface;

/**
 * Resolves fonts by their ids.
 */
public interface FontResolver {

    /**
     * Returns the Typeface for the specified font id.
     *
     * @param FontId asset id has type font
     */
    public Typeface getTypeface(long FontId);

    /**
     * Font lookups take the same long font id as getTypeface.
     */
    public int getFontType(long FontId);

    public long getFontIdValue(long FontId);

    public void saveFontString(Long fontId, Long idValue, Integer fontType);

    /**
     * Reports whether a font is stored under this id.
     */
    public boolean isFontExit(long FontId);

    public void removeFontById(Long FontId);

    public Typeface getTypefaceByFont(long FontId);

}

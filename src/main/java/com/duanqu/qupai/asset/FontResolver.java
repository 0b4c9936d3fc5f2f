/*
 * A contract for checking, saving and removing stored font entries by id, and for turning an id
 * into a Typeface.
 */
package com.duanqu.qupai.asset;

import android.graphics.Typeface;

public interface FontResolver {

    final int DEFAULT_FONT = 2;

    public boolean isFontExit(long fontId);

    public void saveFontString(Long fontId, Long fontValue, Integer fontType);

    public void removeFontById(Long fontId);

    public long getFontIdValue(long fontId);

    public int getFontType(long fontId);


    public Typeface getTypeface(long id);

    public Typeface getTypefaceByFont(long id);
}

/*
 * Content of an effect: either a picture or styled text with font, size, box size, colour and one
 * of the three alignment constants, plus further string settings. isImage decides the kind only by
 * picture being non-null, so an empty picture string still counts as an image.
 */
package com.duanqu.qupai.stage.resource;

public class MVEffectInfo {
    public static final int TEXT_ALIGN_LEFT   = 0;
    public static final int TEXT_ALIGN_CENTER = 1;
    public static final int TEXT_ALIGN_RIGHT  = 2;

    public String       picture;
    public String       text;
    public String       textFont;
    public int          textSize;
    public int          textAlign;
    public int          textHeight;
    public int          textWidth;
    public long         textColor;
    public boolean      round;

    public String       serverParam;
    public String       animation;
    public String       freeze;

    public boolean isImage() { return picture != null; }
}

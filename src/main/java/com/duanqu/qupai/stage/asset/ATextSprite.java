/*
 * Plain fields that SpriteUriCodec writes to and reads from a URI and that BitmapGenerator draws;
 * the subclass chooses box or line layout.
 */
package com.duanqu.qupai.stage.asset;

import android.text.Layout;

/**
 * A text drawn into a width by height image. fontFamily names a typeface for the asset resolver
 * (a font asset id or a family name) and may be null for the default one.
 */
public abstract class ATextSprite {

    public int              width;
    public int              height;
    public String           text;
    public String           fontFamily;
    public Layout.Alignment textAlignment;
    /**
     * Both colour ints are written into the URI in decimal.
     */
    public int              textColor;
    public int              textStrokeColor;

}

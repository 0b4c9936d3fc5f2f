package com.duanqu.qupai.stage.asset;

/**
 * An image scaled to width by height; round crops it to the inscribed circle.
 */
public class BitmapSprite {

    public String   src;
    public int      width;
    public int      height;
    public boolean  round;

}

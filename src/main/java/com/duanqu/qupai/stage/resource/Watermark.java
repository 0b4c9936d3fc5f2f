/*
 * Holds the pixel size of a decoded watermark image; both values stay 0 until setPictureSize is
 * called.
 */
package com.duanqu.qupai.stage.resource;

/**
 * The decoded size of a watermark image, filled in by SceneFactory.Client.getPictureSize.
 */
public class Watermark {

    private int _PictureWidth;
    private int _PictureHeight;

    public void setPictureSize(int width, int height) {
        _PictureWidth = width;
        _PictureHeight = height;
    }

    public int getPictureWidth() {
        return _PictureWidth;
    }

    public int getPictureHeight() {
        return _PictureHeight;
    }
}

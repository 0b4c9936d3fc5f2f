/*
 * Holds one overlay's description as public fields filled from its config. Two helpers turn the
 * optional colour strings into packed ARGB ints, defaulting to white text and a black stroke.
 * validate accepts the overlay only when it has a positive size and a section list.
 */
package com.duanqu.qupai.bean;

import android.graphics.Color;

import com.duanqu.qupai.stage.resource.Resource;

import java.io.Serializable;
import java.util.List;

/**
 * A DIY overlay (animated sticker), read from the config.json of its folder; its frames play
 * from content.mkv next to it. Sizes and positions are on a 640-wide canvas, times in seconds,
 * angles in degrees.
 */
public class DynamicImage extends Resource implements Serializable {

    /**
     * Fixed, so that serialized copies stay readable after compatible changes to the fields, as
     * Java serialization requires.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0: an image with a text box, 1: follows a face, 2: an image alone.
     */
    public int type;

    public float w;
    public float h;
    /**
     * Centre of the overlay.
     */
    public float x;
    public float y;
    /**
     * Rotation.
     */
    public float a;
    /**
     * Duration.
     */
    public float du;

    /**
     * Sections of the animation; with pExtend, section extendSection loops to fill the time.
     */
    public List<FrameTime> timeArry;
    /**
     * The frames of content.mkv and their times; null when the overlay has no video.
     */
    public List<Frame> frameArry;
    public boolean pExtend;
    public int extendSection;
    /**
     * The frame shown as a still; negative for none.
     */
    public int kernelFrame = -1;

    /**
     * Placement on a face, in units of the face's size: offset of the centre and width.
     */
    public float fx;
    public float fy;
    public float fw;

    /**
     * The text box.
     */
    public String pText;
    public float tLeft;
    public float tTop;
    public float tWidth;
    public float tHeight;
    public float tAngle;
    public float tSize;
    public float tBegin;
    public float tEnd;
    public String tFont;
    public long fontId;
    /**
     * Colours as #RRGGBB or #AARRGGBB.
     */
    public String tColor;
    public String tStrokeColor;
    public float strokeWidth;

    /**
     * Where the overlay's files were found; set by the editor.
     */
    public String path;

    public int getTextColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading #; only null falls back to the default.
        return tColor == null ? Color.WHITE : Color.parseColor(tColor);
    }

    public int getTextStrokeColor() {
        return tStrokeColor == null ? Color.BLACK : Color.parseColor(tStrokeColor);
    }

    @Override
    public boolean validate() {
        // An empty section list passes, since only null is rejected, while w or h of 0 fails;
        // frames and the text box are not checked at all.
        return w > 0 && h > 0 && timeArry != null;
    }
}

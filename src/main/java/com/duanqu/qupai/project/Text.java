/*
 * Stores one text overlay's settings as plain fields that Jackson reads and writes, and turns the
 * stored alignment number into an Android Layout.Alignment for laying out the text.
 */
package com.duanqu.qupai.project;

import android.text.Layout;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A piece of text drawn into the video: its string, colours, font and box.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Text {

    // textAlignment values, as in MVEffectInfo
    private static final int TEXT_ALIGN_LEFT   = 0;
    /**
     * Centre, value 1, has no constant here. getTextAlignment maps it to centre, along with any
     * value other than 0 or 2.
     */
    private static final int TEXT_ALIGN_RIGHT  = 2;

    @JsonProperty
    public String text;

    @JsonProperty
    public int textColor;

    @JsonProperty
    public int textStrokeColor;

    /**
     * -1 means no font of its own: the caller's font is used.
     */
    @JsonProperty
    public long fontId = -1;

    /**
     * 0 left, 1 centre, 2 right.
     */
    @JsonProperty
    public int textAlignment;

    @JsonProperty
    public int textWidth;

    @JsonProperty
    public int textHeight;

    @JsonProperty
    public float maxTextSize;

    public Layout.Alignment getTextAlignment() {
        // Maps 0 to ALIGN_NORMAL and 2 to ALIGN_OPPOSITE. Anything else goes to ALIGN_CENTER,
        // including 1 or an out-of-range value such as 7.
        switch (textAlignment) {
            case TEXT_ALIGN_LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case TEXT_ALIGN_RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_CENTER;
        }
    }
}

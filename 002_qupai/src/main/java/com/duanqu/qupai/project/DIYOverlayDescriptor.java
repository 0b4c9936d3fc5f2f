/*
 * Describes one user-made overlay on the video, either text-only or with an image at uri, which
 * Jackson reads and writes through the annotated fields and constructor. Because it extends Text,
 * the constructor fills both its own placement, timing and mirror fields and the inherited text,
 * color and font fields.
 */
package com.duanqu.qupai.project;

import android.graphics.Matrix;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 自定义文字
 */
public class DIYOverlayDescriptor extends Text {
    @JsonProperty
    public int faceId;
    @JsonProperty
    public long id;
    @JsonProperty
    public String uri;
    @JsonProperty
    public Matrix transform;
    @JsonProperty
    public long timeStamp;
    @JsonProperty
    public long start;
    @JsonProperty
    public long end;
    @JsonProperty
    public Matrix dragTransform;
    @JsonProperty
    public Matrix dotteMatrix;
    @JsonProperty
    public boolean mirror;
    @JsonProperty
    public boolean isTextOnly; // 标记是否为纯文字贴片
    @JsonProperty
    public float showDotteWhenArrivedMin;

    @JsonProperty
    public boolean isTrack;
    @JsonProperty
    public Matrix transformFromFinger;

    /**
     * Jackson matches these parameters by their JSON names. Fields outside this list, such as id,
     * timeStamp, dragTransform or isTrack, keep their Java defaults here until they are assigned
     * separately.
     */
    public DIYOverlayDescriptor(@JsonProperty("uri") String uri,
                                @JsonProperty("transform") Matrix transform,
                                @JsonProperty("text") java.lang.String text,
                                @JsonProperty("textColor") int textColor,
                                @JsonProperty("start") long start,
                                @JsonProperty("end") long end,
                                @JsonProperty("fontId") long fontId,
                                @JsonProperty("faceId") int faceId,
                                @JsonProperty("isTextOnly") boolean isTxtOnly,
                                @JsonProperty("mirror") boolean mirror
    ) {
        this.uri = uri;
        this.transform = transform;
        this.start = start;
        this.end = end;
        super.text = text;
        super.textColor = textColor;
        this.mirror = mirror;
        // The JSON key is isTextOnly even though the parameter is named isTxtOnly.
        isTextOnly = isTxtOnly;
        super.fontId = fontId;
        this.faceId = faceId;
        // Alignment is not a constructor parameter, so every descriptor built here starts with
        // textAlignment 1.
        super.textAlignment = 1;

    }
}

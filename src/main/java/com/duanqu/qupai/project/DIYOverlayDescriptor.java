/*
 * Holds one user-placed sticker or text item, serialised through Jackson on top of the text fields
 * inherited from Text. Only @JsonProperty members take part, and unknown keys are skipped. The
 * constructor takes ten named keys and sets textAlignment to 1. The other annotated fields, such
 * as id, isTrack and the extra matrices, start at Java defaults and are filled by field binding or
 * by callers.
 */
package com.duanqu.qupai.project;

import android.graphics.Matrix;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
        public class DIYOverlayDescriptor extends Text {
    @JsonProperty
    public long id;
    @JsonProperty
    public int faceId;
    @JsonProperty
    public float showDotteWhenArrivedMin;
    @JsonProperty
    public String uri;
    @JsonProperty
    public Matrix transform;
    // 取中心点的矩阵
    @JsonProperty
    public Matrix transformFromFinger;
    // 文字贴图组合开始ACTION_MOVE时记录梅花点坐标的矩阵
    @JsonProperty
    public Matrix dotteMatrix;
    // 文字贴图从属于fullSizeEditText的transform
    @JsonProperty
    public Matrix dragTransform;
    @JsonProperty
    public long start;
    @JsonProperty
    public long end;
    @JsonProperty
    public boolean mirror;

    @JsonProperty
    public boolean isTextOnly;
    @JsonProperty
    public boolean isTrack;

    /**
     * Each parameter names the JSON key it is read from. A missing key arrives as null for uri,
     * transform and text, and as zero or false for the primitive parameters.
     */
    public DIYOverlayDescriptor(@JsonProperty("uri") String uri_,
                                @JsonProperty("transform") Matrix transform_,
                                @JsonProperty("text") String text_,
                                @JsonProperty("textColor") int textColor_,
                                @JsonProperty("start") long start_,
                                @JsonProperty("end") long end_,
                                @JsonProperty("fontId") long fontId_,
                                @JsonProperty("faceId") int faceId_,
                                @JsonProperty("isTextOnly") boolean isTextOnly_,
                                @JsonProperty("mirror") boolean mirror_

    ) {
        uri = uri_;
        transform = transform_;
        start = start_;
        end = end_;
        text = text_;
        textColor = textColor_;
        mirror = mirror_;
        isTextOnly = isTextOnly_;
        fontId = fontId_;
        faceId = faceId_;
        // Alignment is not a constructor key, so each instance starts with alignment 1 before any
        // field binding.
        textAlignment = 1;
    }
}

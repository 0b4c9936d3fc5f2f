/*
 * Describes a user-made overlay on top of the text fields it inherits, adding placement matrices,
 * a start/end time range, ids and mirror and tracking flags. Jackson builds it through the
 * annotated constructor and fills id, timeStamp, showDotteWhenArrivedMin, dotteMatrix,
 * facetransform and isTrack afterwards through their public annotated fields.
 */
package com.duanqu.qupai.project;

import android.graphics.Matrix;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DIYOverlayDescriptor extends Text {
    @JsonProperty
    public long id;
    @JsonProperty
    public long timeStamp;
    @JsonProperty
    public float showDotteWhenArrivedMin;
    @JsonProperty
    public String uri;
    @JsonProperty
    public Matrix transform;
    @JsonProperty
    public Matrix dotteMatrix;
    @JsonProperty
    public Matrix facetransform;


    @JsonProperty
    public long start;
    @JsonProperty
    public long end;
    @JsonProperty
    public long overlayId;
    @JsonProperty
    public boolean mirror;

    @JsonProperty
    public boolean isTrack;

    /**
     * The JSON "font" value is stored in the inherited fontId. textAlignment is not read from JSON
     * here and is always set to 1.
     */
    public DIYOverlayDescriptor(
            @JsonProperty("uri") String uri
            , @JsonProperty("transform") Matrix transform
            , @JsonProperty("text") String text
            , @JsonProperty("textColor") int textColor
            , @JsonProperty("font") long font
            , @JsonProperty("start") long start
            , @JsonProperty("end") long end
            , @JsonProperty("overlayId") long overlayId
            ,@JsonProperty("mirror")boolean mirror
    ) {
        this.uri = uri;
        this.transform = transform;
        this.start = start;
        this.end = end;
        this.overlayId = overlayId;
        this.text = text;
        this.textColor = textColor;
        this.mirror = mirror;
        this.fontId = font;
        this.textAlignment = 1;
    }


}

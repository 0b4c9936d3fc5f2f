/*
 * Describes a user-placed overlay on top of the text fields it inherits from Text, adding a
 * display time window, a source uri, a face id, flags and several placement matrices. The
 * constructor names each parameter with its JSON key and fills the fields those keys cover, plus
 * the inherited text, textColor and fontId. Other fields, such as id, the finger, dotte and drag
 * matrices, timeStamp and isTrack, are set only by direct field access. As in Clip, only annotated
 * members are bound to JSON.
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
    public Matrix transform;
    @JsonProperty
    public Matrix transformFromFinger;
    @JsonProperty
    public Matrix dotteMatrix;
    @JsonProperty
    public Matrix dragTransform;
    @JsonProperty
    public long start;
    @JsonProperty
    public long end;
    @JsonProperty
    public String uri;
    @JsonProperty
    public int faceId;
    @JsonProperty
    public long timeStamp;
    @JsonProperty
    public boolean mirror;
    @JsonProperty
    public boolean isTextOnly;
    @JsonProperty
    public float showDotteWhenArrivedMin;
    @JsonProperty
    public boolean isTrack;


    public DIYOverlayDescriptor(
            @JsonProperty("uri") String uri_,
            @JsonProperty("transform")Matrix   transform_,
            @JsonProperty("text")String   text_,
            @JsonProperty("textColor")int        textColor_,
            @JsonProperty("start")long     start_,
            @JsonProperty("end")long       end_,
            @JsonProperty("fontId")long     fontId_,
            @JsonProperty("faceId")int     faceId_,
            @JsonProperty("isTextOnly")boolean     isTextOnly_,
            @JsonProperty("mirror")boolean mirror_){
        uri = uri_;
        transform = transform_;
        start = start_;
        end = end_;
        text = text_;
        textColor =textColor_;
        mirror = mirror_;
        isTextOnly = isTextOnly_;
        fontId = fontId_;
        faceId = faceId_;

        // Set on every construction whatever the input, so alignment is not a constructor
        // parameter.
        textAlignment = 1;
    }
}

/*
 * Describes one media source in a project, an image or a video, and is saved and loaded with
 * Jackson. Auto-detection is switched off, so only members marked @JsonProperty reach JSON.
 * Duration is kept once, in nanoseconds, and is exposed under a legacy millisecond key and a
 * nanosecond key. The display matrix is copied in and out of one fixed instance. validate() checks
 * the source file, and for videos a positive duration.
 */
package com.duanqu.qupai.project;

import android.graphics.Matrix;

import com.duanqu.qupai.stage.resource.SkinBeatifier;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.net.MediaType;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * video clip
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Clip {

    public boolean isImage(){
        // Guava's is() tests whether this type falls within the wildcard range, so "image/png"
        // matches ANY_IMAGE_TYPE.
        return mediaType.is(MediaType.ANY_IMAGE_TYPE);
    }

    public boolean isVideo(){
        return mediaType.is(MediaType.ANY_VIDEO_TYPE);
    }

    /**
     * The default is the video wildcard, so a clip whose JSON lacks mediaType counts as a video
     * and needs a positive duration to validate.
     */
    @JsonProperty
    public MediaType mediaType = MediaType.ANY_VIDEO_TYPE;

    /**
     * target is a file uri/
     */
    @JsonProperty("src")
    public String src;

    /**
     * Single store behind both the "duration" and "durationNano" keys, so whichever key is read
     * last sets the value.
     */
    private long            _DurationNano;

    @JsonProperty("duration")
    @Deprecated
    public void setDurationMilli(long milli)
    {
        // Converts legacy milliseconds, e.g. 1500 ms becomes 1 500 000 000 ns.
        _DurationNano = TimeUnit.MILLISECONDS.toNanos(milli);
    }
    @JsonIgnore
    @Deprecated
    public long getDurationMilli(){
        // Truncates, so 1 999 999 ns reads back as 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(_DurationNano);
    }

    @JsonProperty("durationNano")
    public void setDurationNano(long nano)
    {
        _DurationNano = nano;
    }

    @JsonProperty("durationNano")
    public long getDurationNano()
    {
        return _DurationNano;
    }


    @JsonProperty
    public int width = 480, height = 480;

    public enum State{
        /** camera is capturing */
        CAPTURING,
        /** camera stopped, trim pts defaulted */
        READY,
        /** say all pts */
        COMPLETED,

        /** say all pts */
        SELECTED
    }

    private transient State _State = State.READY;

    public State getState(){
        return _State;
    }

    public void setState(State state) {
        _State = state;
    }

    @Deprecated
    public int      getRotation(){return 0;}

    @Deprecated
    public boolean getMirrored(){return false;}

    private final Matrix _DisplayMatrix = new Matrix();

    public void getDisplayMatrix(Matrix matrix)
    {
        // Copies values into the caller's matrix, leaving the clip's own matrix untouched.
        matrix.set(_DisplayMatrix);
    }

    @JsonProperty("displayMatrix")
    public Matrix getDisplayMatrix()
    {
        // Returns the live internal instance, so a caller who changes it changes this clip.
        return _DisplayMatrix;
    }

    @JsonProperty("displayMatrix")
    public void setDisplayMatrix(Matrix matrix)
    {
        // Copies values rather than keeping the argument, so the final field keeps the same
        // instance.
        _DisplayMatrix.set(matrix);
    }

    @Override
    public String toString(){
        return "[" +
                "videoFile:" + src +
                ", durationNano:" + _DurationNano + "]";
    }

    public boolean validate(){
        File file;
        // A null src makes the File constructor throw NullPointerException.
        file = new File(src);
        if(!file.exists()){
            return false;
        }

        // Images pass with any duration; only videos need a positive one.
        if(isVideo()) {
            if (_DurationNano <= 0) {
                return false;
            }
        }
        return true;
    }

    @JsonProperty("skinBeautifier")
    public SkinBeatifier skinBeautifier;
}

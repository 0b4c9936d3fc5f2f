/*
 * Describes one recorded video clip of a project and is read and written as JSON through Jackson
 * annotations. The duration is kept only in nanoseconds: the "duration" key is accepted in
 * milliseconds and converted on input, while the millisecond getter is ignored so output carries
 * "durationNano" alone. Width and height default to 480 each, the state starts at READY, and the
 * display matrix is a single owned instance whose values are copied in and out. validate decides
 * whether the clip can be rendered.
 */
package com.duanqu.qupai.project;

import android.graphics.Matrix;

import com.duanqu.qupai.stage.resource.SkinBeatifier;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Part of project that represents a clip of video.
 */
public class Clip {
    @JsonProperty("src")
    public String             videoFile;

    /**
     * Single source of truth for the duration; both the millisecond and nanosecond accessors read
     * or write this field.
     */
    private long              _DurationNano;
    @JsonProperty("duration")
    @Deprecated
    public void setDurationMilli(long value) {
        // For example, 1500 ms becomes 1,500,000,000 ns.
        _DurationNano = TimeUnit.MILLISECONDS.toNanos(value);
    }
    @JsonIgnore
    @Deprecated
    public long getDurationMilli(){
        // Truncates toward zero, so 1,999,999 ns reads back as 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(_DurationNano);
    }
    @JsonProperty("durationNano")
    public void setDurationNano(long value) {
        _DurationNano = value;
    }
    @JsonProperty("durationNano")
    public long getDurationNano() {
        return _DurationNano;
    }
    @JsonProperty
    public int                width = 480;
    @JsonProperty
    public int                height = 480;
    public enum State{
        CAPTURING,
        READY,
        COMPLETED,
        SELECTED,
    }

    private transient State   _State = State.READY;
    @JsonProperty("skinBeautifier")
    public  SkinBeatifier skinBeautifier;
    public State getState() {
        return _State;
    }

    public void setState(State state) {
        _State = state;
    }

    /** configuration for view only **/

    @Deprecated
    public int getRotation() {
        return 0;
    }

    @Deprecated
    public boolean getMirrored() {
        return false;
    }

    /**
     * Final and never replaced, so every setter copies values into it instead of swapping the
     * reference.
     */
    private final Matrix _DisplayMatrix = new Matrix();

    /**
     * used by client. to harvest the display matrix.
     */
    public void getDisplayMatrix(Matrix m) {
        m.set(_DisplayMatrix);
    }

    /**
     * used by jackson. to store the matrix values.
     */
    @JsonProperty("displayMatrix")
    public Matrix getDisplayMatrix(){
        // Returns the live instance rather than a copy, so changes made to the result alter this
        // clip.
        return _DisplayMatrix;
    }

    /**
     * used by jackson. to restore the matrix value.
     */
    @JsonProperty("displayMatrix")
    public void setDisplayMatrix(Matrix m){
        _DisplayMatrix.set(m);
    }

    @Override
    public String toString() {
        return "[videoFile:" + videoFile + ", durationNano:" + _DurationNano + "]";
    }

    /**
     * is the clip is valid(ready for render)
     */
    public boolean validate() {
        // The source file must exist on disk, and the duration must be positive; a clip failing
        // either check is not ready for render.
        if(!new File(videoFile).exists()) {
            return false;
        }
        if (_DurationNano <= 0) {
            return false;
        }
        return true;
    }

}

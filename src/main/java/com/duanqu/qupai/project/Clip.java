/*
 * Describes one media clip and controls how it maps to JSON through Jackson. Auto-detection is off
 * for fields, getters and setters, so only members marked @JsonProperty are read or written, and
 * unknown keys are skipped. The duration is stored once, in nanoseconds, and the millisecond
 * accessors convert on each call. The display matrix is a single Matrix that callers copy into or
 * out of. The state is transient and unannotated, so it starts as READY after loading.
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
 * descriptor to define a video clip material.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Clip {

    /**
     * Clip是图片还是视频，见 {@link MediaType}
     */
    @JsonProperty
    public MediaType mediaType = MediaType.ANY_VIDEO_TYPE;

    /**
     * With the default video type, isImage is false and isVideo is true until mediaType is
     * replaced.
     */
    public boolean isImage() {
        return mediaType.is(MediaType.ANY_IMAGE_TYPE);
    }

    public boolean isVideo() {
        return mediaType.is(MediaType.ANY_VIDEO_TYPE);
    }

    private long _DurationNano;

    /**
     * duration in milliseconds
     */
    @JsonProperty("duration")
	@Deprecated
    public void setDurationMilli(long value) {
        // Reads the legacy duration key: 1500 ms becomes 1,500,000,000 ns. No getter writes this
        // key, so saved files carry only durationNano.
        _DurationNano = TimeUnit.MILLISECONDS.toNanos(value);
    }

	/**
	 * duration in milliseconds
	 */
	@JsonIgnore
	@Deprecated
	public long getDurationMilli() {
		// Truncates toward zero: 1,999,999 ns returns 1 ms.
		return TimeUnit.NANOSECONDS.toMillis(_DurationNano);
	}

    @JsonProperty("durationNano")
    /**
     * duration in nanoseconds
     */
    public void setDurationNano(long value) {
        _DurationNano = value;
    }

    @JsonProperty("durationNano")
    /**
     * duration in nanoseconds
     */
    public long getDurationNano() {
        return _DurationNano;
    }

	@JsonProperty("src")
	public String src;

	@JsonProperty
	public int width = 480;

	@JsonProperty
	public int height = 480;

	@JsonProperty
	public String cropPhotoPath;

		@JsonProperty
	public boolean isCouldCrop;

	@JsonProperty("skinBeautifier")
	public SkinBeatifier skinBeautifier;

    public enum State {
        /**
         * 无效的片段，不能加入项目中
         */
        CAPTURING,
        /**
         * 可用的片段
         */
        READY,
        /**
         * 已经是项目中的一部分，不能修改
         */
        COMPLETED,
        /**
         * 已经被选中，用于从大列表中选定一个，而不会影响本地的状态
         */
        SELECTED,
    }

    private transient State _State = State.READY;

    public State getState() { return _State; };

    public void setState(State state) { _State = state;}

	/**
	 * internal rotation
	 */
	@Deprecated
	public int getRotation() { return 0;}

	@Deprecated
	public boolean getMirrored() { return false; }

	/**
	 * the mapping from clip [0 - 1] to capture device aspect ratio camera size [0 - 1]
	 *
	 * <pre>
	 *     [tx]   [scale_x, skew_y, perspective_0]   [x]
	 *     [ty] = [skew_x, scale_y, perspective_1] * [y]
	 *     [1]    [trans_x,trans_y, perspective_2]   [1]
	 *
	 *     p(x' +/- d, y' +/- d) = q(x +/- d, y +/- d)
	 * </pre>
	 */
	private final Matrix _DisplayMatrix = new Matrix();

	public void getDisplayMatrix(Matrix m){
		// Copies the values into the caller's matrix, so later edits to m do not affect this clip.
		m.set(_DisplayMatrix);
	}

	@JsonProperty("displayMatrix")
	public Matrix getDisplayMatrix() {
		// Returns the live matrix, so changes made through it change this clip.
		return _DisplayMatrix;
	}

	@JsonProperty("displayMatrix")
	public void setDisplayMatrix(Matrix m){
		// Copies the values of m rather than keeping a reference to it, so the field stays the
		// same object that earlier getDisplayMatrix() callers hold.
		_DisplayMatrix.set(m);
	}

	@Override
	public String toString() {
		return "[videoFile:"+this.src+", durationNano:"+this._DurationNano+"]";
	}

    public boolean validate() {
        // A clip is valid only when its src file exists and, for video, its duration is positive.
        // An image with zero duration passes.
        if (!new File(src).exists()) {
            return false;
        }

        if (isVideo() && _DurationNano <= 0) {
            return false;
        }

        return true;
    }
}

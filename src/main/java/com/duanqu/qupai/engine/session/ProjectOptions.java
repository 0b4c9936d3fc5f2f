/*
 * Immutable settings for a video project: output and legacy size, frame rate, key-frame interval
 * and the duration range. Values are set on a Builder and copied once by the constructor. The
 * Builder defaults are 480x480, 30 fps, a 1 s key-frame interval and durations from 2.0 to 8.0.
 */
package com.duanqu.qupai.engine.session;

/**
 * 影音工程配置选项
 */
public class ProjectOptions {
    /**
     * 输出video宽度
     */
    public final int videoWidth;
    /**
     * 输出video高度
     */
    public final int videoHeight;
    /**
     * legacy video宽度
     */
    public final int legacyVideoWidth;
    /**
     * legacy video高度
     */
    public final int legacyVideoHeight;
    /**
     * 视频帧率
     */
    public final int videoFrameRate;
    /**
     * 关键帧间隔，默认1s一个关键帧
     */
    public final int iFrameInterval;
    /**
     * 最长视频时长
     */
    public final float durationMax;
    /**
     * 最短视频时长
     */
    public final float durationMin;

    public static class Builder {

        int _VideoWidth = 480;
        int _VideoHeight = 480;

        public Builder setVideoSize(int w, int h) {
            // Only zero is rejected. Any other value, negative ones included, is stored as given.
            if(w == 0 || h == 0) {
                throw new IllegalArgumentException(w + "x" + h + " is not a valid size");
            }
            _VideoWidth = w;
            _VideoHeight = h;
            return this;
        }

        /**
         * Zero means unset, and the constructor then falls back to the main video size.
         */
        int _LegacyVideoWidth = 0;
        int _LegacyVideoHeight = 0;

        public Builder setLegacyVideoSize(int w, int h) {
            if(w == 0 || h == 0) {
                throw new IllegalArgumentException(w + "x" + h + " is not a valid size");
            }
            _LegacyVideoWidth = w;
            _LegacyVideoHeight = h;
            return this;
        }

        int _VideoFrameRate = 30;

        public Builder setVideoFrameRate(int frame_rate) {
            _VideoFrameRate = frame_rate;
            return this;
        }

        int _IFrameInterval = 1;

        public Builder setIFrameInterval(int iframe_interval) {
            _IFrameInterval = iframe_interval;
            return this;
        }

        float _DurationMax = 8.0f;
        float _DurationMin = 2.0f;

        /**
         * @param min 最短视频时长
         * @param max 最长视频时长
         */
        public Builder setDurationRange(float min, float max) {
            // Both values are stored as given, with no check between them.
            _DurationMax = max;
            _DurationMin = min;
            return this;
        }

        public ProjectOptions get() {
            return new ProjectOptions(this);
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    protected ProjectOptions(Builder builder) {
        videoWidth = builder._VideoWidth;
        videoHeight = builder._VideoHeight;
        videoFrameRate = builder._VideoFrameRate;
        iFrameInterval = builder._IFrameInterval;
        durationMax = builder._DurationMax;
        durationMin = builder._DurationMin;
        // With setVideoSize(720, 1280) and no legacy size, the legacy width and height become 720
        // and 1280. An explicit legacy size is kept as set.
        legacyVideoWidth = builder._LegacyVideoWidth == 0 ? builder._VideoWidth : builder._LegacyVideoWidth;
        legacyVideoHeight = builder._LegacyVideoHeight == 0 ? builder._VideoHeight : builder._LegacyVideoHeight;
    }

}

/*
 * Serializable, immutable set of export settings: muxer options and video encoder options as
 * string pairs, plus a file format. The Builder gathers them and build() passes it to the
 * constructor, which copies both maps so later Builder calls leave built options unchanged.
 */
package com.duanqu.qupai.engine.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class MovieExportOptions implements Serializable {

    private final Map<String, String> _MuxerOptions;
    private final Map<String, String> _VideoEncoderOptions;
    private final String _FileFormat;

    public static final class Builder {
        final HashMap<String, String> _MuxerOptions = new HashMap<String, String>();

        public Builder configureMuxer(String key, String value) {
            _MuxerOptions.put(key, value);
            return this;
        }

        /**
         * Stores numbers as decimal strings, e.g. 30 becomes "30".
         */
        public Builder configureMuxer(String key, int value) {
            return configureMuxer(key, Integer.toString(value));
        }

        final HashMap<String, String> _VideoEncoderOptions = new HashMap<String, String>();

        /**
         * Records the bitrate under the encoder key "bitrate", e.g. 2000000 becomes "2000000"; a
         * repeated call replaces the earlier value.
         */
        public Builder setVideoBitrate(int bitrate) {
            _VideoEncoderOptions.put("bitrate", Integer.toString(bitrate));
            return this;
        }

        /**
         * The Builder has no setter for this field, so build() always yields mp4.
         */
        String _FileFormat = "mp4";


        public MovieExportOptions build() {
            return new MovieExportOptions(this);
        }
    }

    protected MovieExportOptions(Builder builder) {
        _MuxerOptions = new HashMap<String, String>(builder._MuxerOptions);
        _VideoEncoderOptions = new HashMap<String, String>(builder._VideoEncoderOptions);
        _FileFormat = builder._FileFormat;
    }

    public Map<String, String> getMuxerOptions() {
        return _MuxerOptions;
    }

    public Map<String, String> getVideoEncoderOptions() {
        return _VideoEncoderOptions;
    }

    public String getFileFormat() {
        return _FileFormat;
    }
}

/*
 * Lists device-specific media behaviours along with their defaults, which QuirksStorage copies in
 * when it loads.
 */
package com.duanqu.qupai.quirks;

import com.duanqu.qupai.media.ColorRange;

/**
 * Device behaviours that the media code must adapt to, each with the value that holds when a
 * device is not known to differ.
 */
public enum Quirk {

    /**
     * Value range of the camera's preview YUV data (a ColorRange): not known in general, so left
     * to the encoder.
     */
    CAMERA_COLOR_RANGE(ColorRange.UNSPECIFIED);

    /**
     * Typed as Object so each quirk can carry its own kind of value. Readers cast it back, here to
     * ColorRange.
     */
    final Object defaultValue;

    Quirk(Object default_value) {
        defaultValue = default_value;
    }
}

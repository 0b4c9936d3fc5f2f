/*
 * Scans each preview frame's luma bytes for their lowest and highest values and compares them with
 * the previous frame's. reset must run with the frame size before any sample, since it sets how
 * many bytes are read.
 */
package com.duanqu.qupai.camera;

/**
 * Watches the luma range of NV21 preview frames and tells when it changes.
 */
final class PreviewColorDetector9 {

    private int _LumaSize;
    private int _LumaValueMin;
    private int _LumaValueMax;

    /**
     * The first frame after a reset always counts as a change.
     */
    void reset(int width, int height) {
        _LumaSize = width * height;
        _LumaValueMin = -1;
        _LumaValueMax = -1;
    }

    /**
     * Reads the luma plane, the frame's first width * height bytes. Returns true when its lowest
     * or highest value differs from the previous frame's.
     */
    boolean addSample(byte[] data) {
        // Starts inverted, so a luma size of 0 leaves min 255 and max 0.
        int min = 255;
        int max = 0;
        for (int i = 0; i < _LumaSize; i++) {
            // Masked because Java bytes are signed: 0xF0 reads as 240, not -16.
            final int luma = data[i] & 0xff;
            if (luma < min) {
                min = luma;
            }
            if (luma > max) {
                max = luma;
            }
        }

        final boolean changed = min != _LumaValueMin || max != _LumaValueMax;
        _LumaValueMin = min;
        _LumaValueMax = max;
        return changed;
    }

    int getLumaValueMin() {
        return _LumaValueMin;
    }

    int getLumaValueMax() {
        return _LumaValueMax;
    }
}

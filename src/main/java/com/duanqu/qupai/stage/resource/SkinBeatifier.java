/*
 * A plain settings holder with public fields for JSON mapping. The no-argument constructor leaves
 * level and radius at 0 and keeps the defaults below.
 */
package com.duanqu.qupai.stage.resource;

/**
 * Skin smoothing settings kept with a clip: the palette level (1 to 7, beauty_<level>.png) and the
 * blur radius, with the Gaussian sigma and skin tone the smoothing passes use.
 */
public class SkinBeatifier {

    public int      level;
    public int      radius;
    public float    sigma       = 2.0f;
    /**
     * Red and blue are stored in the range 0 to 1 as byte values over 255: 127/255 ≈ 0.498 and
     * 140/255 ≈ 0.549.
     */
    public float    skinRed     = 0x7F / 255f;
    public float    skinBlue    = 0x8C / 255f;

    /**
     * For reading from a project file.
     */
    public SkinBeatifier() {
    }

    public SkinBeatifier(int level, int radius) {
        this.level  = level;
        this.radius = radius;
    }
}

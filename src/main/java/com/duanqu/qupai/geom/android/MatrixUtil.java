/*
 * Decomposes an android.graphics.Matrix into translation, rotation and two scales. The results
 * stay in the public fields and _Rotation until the next decomposeTSR, and they read as zero
 * before the first call.
 */
package com.duanqu.qupai.geom.android;

import android.graphics.Matrix;

/**
 * Splits an affine matrix M = T * R * S (translate, rotate, scale, applied to points from the
 * right) into its parts. A mirrored matrix shows as a negative scaleY.
 */
public class MatrixUtil {

    public float translateX;
    public float translateY;
    public float scaleX;
    public float scaleY;

    private float _Rotation;

    /**
     * A reused buffer, so one instance must not decompose on two threads at once.
     */
    private final float[] _Values = new float[9];

    /**
     * Example: a 90° turn with scale 2 has a = 0, c = 2, b = -2, d = 0, giving a rotation of π/2,
     * scaleX 2 and scaleY 4 / 2 = 2.
     */
    public void decomposeTSR(Matrix m) {
        m.getValues(_Values);

        final float a = _Values[Matrix.MSCALE_X];
        final float b = _Values[Matrix.MSKEW_X];
        final float c = _Values[Matrix.MSKEW_Y];
        final float d = _Values[Matrix.MSCALE_Y];

        translateX = _Values[Matrix.MTRANS_X];
        translateY = _Values[Matrix.MTRANS_Y];

        // first column is scaleX * (cos, sin)
        _Rotation = (float) Math.atan2(c, a);
        scaleX = (float) Math.hypot(a, c);
        // scaleY is the determinant divided by scaleX, so any shear is folded into it; the first
        // column must not be zero, or scaleX is 0 and scaleY is not finite.
        scaleY = (a * d - b * c) / scaleX;
    }

    /**
     * Rotation in radians.
     */
    public float getRotation() {
        return _Rotation;
    }

    /**
     * Rotation in degrees.
     */
    public float getRotationDeg() {
        // Lies between -180 and 180, the range of atan2.
        return (float) Math.toDegrees(_Rotation);
    }

    @Override
    public String toString() {
        return "MatrixUtil{translate=(" + translateX + ", " + translateY
                + "), rotation=" + getRotationDeg()
                + ", scale=(" + scaleX + ", " + scaleY + ")}";
    }
}

/*
 * Plain holder for an overlay's center, size and rotation in radians.
 */
package com.duanqu.qupai.face;

public class PositionInfo {
    public float cx;
    public float cy;
    public float width;
    public float height;
    public float rotation;
}

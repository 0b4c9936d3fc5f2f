/*
 * One animation keyframe: frame time t, position, anchor, scale, rotation in degrees, source
 * rectangle, and alpha as a percentage defaulting to 100.
 */
package com.duanqu.qupai.stage.resource;

public class MVFrame {
    public float                     a;
    public float                    cx;
    public float                    cy;
    public float                    fw;
    public float                    fh;
    public float                     h;
    public float                    fx;
    public float                    fy;
    public float                     t;
    public float                     w;
    public float                     x;
    public float                     y;

    public float                 alpha         = 100;
    public String                track;
    public String                filter;

    /**
     * Exact float checks: no rotation, unit scale, source rectangle covering the canvas from the
     * origin, and anchor and position equal to half the canvas dimensions.
     */
    public boolean isTrivial(float canvas_w, float canvas_h) {
        return a == 0 && fx == 0 && fy == 0 && w == 1 && h ==1 && fw == canvas_w && fh == canvas_h && cy == canvas_w/2 && cx == canvas_h/2 && y == canvas_w/2 && x == canvas_h/2;
    }
}

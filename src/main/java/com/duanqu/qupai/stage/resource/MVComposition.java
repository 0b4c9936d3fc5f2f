/*
 * Plain data record for one composition entry: index, duration, apply start and end, placement
 * time, and a dynamic-extend mode that takes one of the three constants below.
 */
package com.duanqu.qupai.stage.resource;

public class MVComposition {

    public static final int DYNAMIC_EXTEND_NONE     = 0;
    public static final int DYNAMIC_EXTEND_FORWARD  = 1;
    public static final int DYNAMIC_EXTEND_BACKWARD = -1;

    public int      index;
    public float    duration;
    public float    apply_st;
    public float    apply_et;
    public float    at_time;
    public int      dynamic;
}

/*
 * Keyframe record read by MVFreeze: frame number t and a flag that opens a frozen span.
 */
package com.duanqu.qupai.stage.resource;

public class MVFreezeFrame {
    public float                     t;
    public float                     ft;
    public boolean                   freeze;
}

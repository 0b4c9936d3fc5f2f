/*
 * Immutable record: the four values are set once in the constructor; size is the array length GL
 * reports, 1 for a non-array, and type is a GL type constant such as a float vector or matrix.
 */
package com.duanqu.qupai.gl;

/**
 * One active value uniform (float or matrix) of a linked program, as reported by the driver.
 */
public final class ActiveUniform {

    public final int    location;
    public final int    size;
    public final int    type;
    public final String name;

    public ActiveUniform(int location, int size, int type, String name) {
        this.location   = location;
        this.size       = size;
        this.type       = type;
        this.name       = name;
    }

}

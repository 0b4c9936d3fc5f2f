/*
 * Immutable record: the four values are set once in the constructor; size is the array length GL
 * reports, 1 for a non-array, and type is a GL type constant.
 */
package com.duanqu.qupai.gl;

/**
 * One active vertex attribute of a linked program, as reported by the driver.
 */
public final class ActiveAttrib {

    public final int    location;
    public final int    size;
    public final int    type;
    public final String name;

    public ActiveAttrib(int location, int size, int type, String name) {
        this.location   = location;
        this.size       = size;
        this.type       = type;
        this.name       = name;
    }

}

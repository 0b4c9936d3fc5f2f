/*
 * Immutable layout of one attribute; as in glVertexAttribPointer, a stride of 0 means the values
 * are tightly packed.
 */
package com.duanqu.qupai.gl;

/**
 * How one vertex attribute is read from a buffer: component count, component type, and stride
 * and offset in bytes, as passed to glVertexAttribPointer.
 */
public final class VertexAccessor {

    public final int size;
    public final int type;
    public final int stride;
    public final int offset;

    public VertexAccessor(int size, int type, int stride, int offset) {
        this.size   = size;
        this.type   = type;
        this.stride = stride;
        this.offset = offset;
    }

}

/*
 * Creates a fixed-size ShareableByteBuffer each time the pool is below capacity and tying it to
 * that pool, so release() returns it there.
 */
package com.duanqu.qupai.buffer;

import java.nio.ByteBuffer;

/**
 * Makes the pool's buffers: each holds size bytes, in direct memory when direct is true.
 */
public class ByteBufferAllocator implements SynchronizedPool.Allocator<ShareableByteBuffer> {

    private final int _Size;
    private final boolean _Direct;

    public ByteBufferAllocator(int size, boolean direct) {
        _Size = size;
        _Direct = direct;
    }

    @Override
    public ShareableByteBuffer allocate(SynchronizedPool<ShareableByteBuffer> pool) {
        final ByteBuffer buffer = _Direct ? ByteBuffer.allocateDirect(_Size) : ByteBuffer.allocate(_Size);
        return new ShareableByteBuffer(buffer, pool);
    }
}

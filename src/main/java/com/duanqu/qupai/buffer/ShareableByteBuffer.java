/*
 * Wraps a ByteBuffer together with the pool that made it, so the last user gives it back with
 * release() instead of dropping it.
 */
package com.duanqu.qupai.buffer;

import com.duanqu.qupai.ref.Releasable;

import java.nio.ByteBuffer;

/**
 * Pooled byte buffer. Its holder passes it on (down to native code) and whoever ends with it
 * calls release(), which gives it back to its pool.
 */
public class ShareableByteBuffer implements ByteArrayHolder, Releasable {

    private final ByteBuffer _Buffer;
    private final SynchronizedPool<ShareableByteBuffer> _Pool;

    ShareableByteBuffer(ByteBuffer buffer, SynchronizedPool<ShareableByteBuffer> pool) {
        _Buffer = buffer;
        _Pool = pool;
    }

    @Override
    public byte[] getByteArray() {
        // The backing array itself, not a copy: writes through it change the pooled buffer.
        return _Buffer.array();
    }

    @Override
    public void release() {
        _Pool.recycle(this);
    }
}

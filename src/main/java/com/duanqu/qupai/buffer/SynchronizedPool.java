/*
 * Lends out items, reusing returned ones first and creating new ones through the allocator only
 * while fewer than capacity exist. Items come back through recycle(), which also notifies the
 * listener.
 */
package com.duanqu.qupai.buffer;

import java.util.ArrayDeque;

/**
 * Thread-safe pool of at most capacity items. Items are made on demand by the allocator; once all
 * are out, allocate() returns null until one comes back, and each return is reported to the
 * listener.
 */
public class SynchronizedPool<T> {

    public interface Allocator<T> {
        T allocate(SynchronizedPool<T> pool);
    }

    public interface OnBufferAvailableListener {
        void onBufferAvailable(SynchronizedPool<?> pool);
    }

    private final Allocator<T> _Allocator;
    private final OnBufferAvailableListener _Listener;
    private final int _Capacity;
    private final ArrayDeque<T> _Free = new ArrayDeque<T>();
    /**
     * Items ever made; it never decreases, so capacity bounds the total.
     */
    private int _Count;

    public SynchronizedPool(Allocator<T> allocator, OnBufferAvailableListener listener, int capacity) {
        _Allocator = allocator;
        _Listener = listener;
        _Capacity = capacity;
    }

    public synchronized T allocate() {
        if (!_Free.isEmpty()) {
            return _Free.removeFirst();
        }
        // Example with capacity 2 and nothing returned: two calls create items and the third gets
        // null.
        if (_Count < _Capacity) {
            _Count++;
            return _Allocator.allocate(this);
        }
        return null;
    }

    /**
     * Reached through ShareableByteBuffer.release(). The item joins the back of the free queue, so
     * the oldest returned item is lent first. The listener, which must not be null, is told on
     * every return.
     */
    void recycle(T item) {
        synchronized (this) {
            _Free.addLast(item);
        }
        // Outside the lock: the listener may allocate again at once.
        _Listener.onBufferAvailable(this);
    }
}

/*
 * Counts holders of a shared object atomically. Subclasses put their cleanup in onLastRef, which
 * runs on whichever thread makes the last release.
 */
package com.duanqu.qupai.ref;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe reference count that starts at one for the creator; the release that drops it to
 * zero calls onLastRef().
 */
public abstract class AtomicRefCounted implements Releasable {

    private final AtomicInteger _RefCount = new AtomicInteger(1);

    @Override
    public void release() {
        // decrementAndGet is a single atomic step, so among concurrent releases exactly one caller
        // sees zero and runs the cleanup.
        if (_RefCount.decrementAndGet() == 0) {
            onLastRef();
        }
    }

    protected abstract void onLastRef();
}

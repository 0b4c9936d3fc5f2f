/*
 * Lifecycle contract that MediaSession drives for every element it owns: prepare, start, flush,
 * stop and release.
 */
package com.duanqu.qupai.media;

public interface MediaElement {

    public int  prepare(MediaSession session);
    public boolean start(MediaSession session, boolean paused);
    public void flush(MediaSession session);
    public void stop(MediaSession session);
    public void release();
}

/*
 * A pool of preview frame buffers: dequeue takes a free buffer, enqueue returns a filled one and
 * cancel returns an unused one. The listener is told when a buffer frees up, so a caller that got
 * null can ask again.
 */
package com.duanqu.qupai.android.camera;

import com.duanqu.qupai.buffer.ByteArrayHolder;

/**
 * Buffers for preview frames: a capture session dequeues free buffers and hands them to the
 * camera, enqueues each filled one, and cancels the ones it gives back unused.
 */
public interface PreviewQueue {

    interface OnBufferAvailableListener {
        void onBufferAvailable(PreviewQueue q);
    }

    /**
     * Returns null while every buffer is out.
     */
    ByteArrayHolder dequeueBuffer();

    void enqueueBuffer(ByteArrayHolder item);

    void cancelBuffer(ByteArrayHolder item);

    void setBuffersGeometry(int w, int h, int format);

    void setOnBufferAvailableListener(OnBufferAvailableListener l);
}

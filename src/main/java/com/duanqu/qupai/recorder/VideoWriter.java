/*
 * Java side of a native video writer: the constructor binds native state to a recorder task,
 * configure describes the frame layout, write hands frame buffers to native code and writeEOS
 * marks the end of the stream.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.buffer.ShareableByteBuffer;
import com.duanqu.qupai.jni.ANativeHandle;
import com.duanqu.qupai.ref.Releasable;

public class VideoWriter extends ANativeHandle {
    public static final String TAG = "VideoWriter";

    public VideoWriter(RecorderTask task) {
        _initialize(task);
    }


    public void write(ShareableByteBuffer buffer, long timestamp) {
        // The buffer itself goes along as the Releasable. When the native write returns false, the
        // buffer is released here; otherwise this side does not release it.
        if (!_write(buffer.getByteArray(), timestamp, buffer)) {
            buffer.release();
        }

    }

    public void writeEOS() {
        _writeEOS();
    }

    public void configure(int stride, int sliceHeight, int x, int y, int w, int h, int format, int colorRange) {
        _configure(stride, sliceHeight, x, y, w, h, format, colorRange);
    }

    private native void _initialize(RecorderTask available);

    private native void _configure(int stride, int sliceHeight, int x, int y, int w, int h, int format, int colorRange);

    private native boolean _write(byte[] bytes, long timestamp, Releasable object);

    private native void _writeEOS();
}

/*
 * Java side of a native packet writer bound to a RecorderTask; each public method forwards to a
 * native call. configure passes the width, height and a buffer to native code on its first call
 * only. write forwards packet data with its timestamp and frame flags, writeEOS signals the end of
 * the stream, and clearQue clears the native queue.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.jni.ANativeHandle;

import java.nio.ByteBuffer;

public class PacketWriter  extends ANativeHandle {
    public static final String TAG = "PacketWriter";
    public PacketWriter(RecorderTask screenBlenderTask) {
        _initialize(screenBlenderTask);
    }

    public void write(ByteBuffer bb, int size, int type, long ts, boolean is_avc, boolean is_key_frame) {
        // The boolean result of the native write is discarded.
        _write(bb, size, type, ts, is_avc, is_key_frame);
    }
    public void clearQue(){
        _clearQue();
    }
    public void writeEOS() {
        _writeEOS();
    }

    private boolean mIsConfigured   = false;

    public void configure(int w, int h, byte[] buffer) {
        // Later calls are ignored, so the first width, height and buffer stay in effect.
        if ( ! mIsConfigured ) {
            _configure(w, h, buffer);
            mIsConfigured = true;
        }
    }

    private native void _initialize(RecorderTask screenBlenderTask);
    private native void _configure(int w, int h, byte[] data);
    private native boolean _write(ByteBuffer bb, int size, int type,
                                  long ts, boolean is_avc, boolean is_key_frame);
    private native void _clearQue();
    private native void _writeEOS();
}

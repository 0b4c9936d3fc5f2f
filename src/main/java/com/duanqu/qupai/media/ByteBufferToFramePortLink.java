/*
 * Feeds ByteBuffer samples into the native frame port set up by FrameOutPortLink. Callers
 * configure the port as audio or video first; each configure call resets the remembered last
 * timestamp to 0. writeSample then forwards each buffer's filled bytes and timestamp to native
 * code and releases the sample.
 */
package com.duanqu.qupai.media;

import android.graphics.Rect;

import com.duanqu.qupai.jni.MessageSender;

import java.nio.ByteBuffer;

public class ByteBufferToFramePortLink extends FrameOutPortLink {

    private static final String TAG = "ByteBufferToFramePortLink";

    public ByteBufferToFramePortLink(MediaSession session) {
        this(session, "");
    }

    public ByteBufferToFramePortLink(MediaSession session, String name) {
        super(session);
        _Name = name;
    }

    public void configureAudio(int sample_rate, int channel_count) {
        _configureAudio(sample_rate, channel_count);
        _LastSampleTimestamp = 0;
    }
    public void configureVideo(int stride, int slice_height
            , Rect crop, int format) {
        // The crop Rect is flattened to left, top, width, height; for example Rect(8, 4, 648, 484)
        // is passed as 8, 4, 640, 480.
        _configureVideo(stride, slice_height
                , crop.left, crop.top, crop.width(), crop.height()
                , format);
        _LastSampleTimestamp = 0;
    }

    /**
     * Only buffer 0 of the sample is written, with limit() as the byte count. The timestamp is
     * recorded before the write. The sample is released whatever _write returns, and that return
     * value is passed back unchanged.
     */
    public int writeSample(Sample sample) {
        final ByteBuffer buffer = (ByteBuffer)sample.getBuffer(0);

        _LastSampleTimestamp = sample.getTimestamp();

        int rv = _write(buffer, buffer.limit()
                , sample.getTimestamp());
        sample.release();

        return rv;
    }

    public void writeSample(int sample_count) {

        _writeSample(sample_count);
    }

    public long getLastSampleTimestamp() {

        return _LastSampleTimestamp;
    }

    public long getDuration() {

        return _getDuration();
    }

    protected native void _initialize(MessageSender ms);
    private native void _configureVideo(int stride, int slice_height
            , int crop_left, int crop_top, int crop_width, int crop_height
            , int pixel_format);
    private native void _configureAudio(int sample_rate, int channel_count);
    private native int _write(ByteBuffer buffer, int size, long timestamp);
    private native long _getDuration();
    private native void _writeSample(int sample_count);

    private final String _Name;
    private long _LastSampleTimestamp;
}

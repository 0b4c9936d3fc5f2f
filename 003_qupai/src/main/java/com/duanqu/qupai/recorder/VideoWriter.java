/*
 * Thin wrapper over a native video writer; each public method forwards to its native counterpart.
 * The constructor binds the native side to a RecorderTask, and write passes the buffer's bytes,
 * its timestamp and the buffer itself as the Releasable.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.buffer.ShareableByteBuffer;
import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.Releasable;

public class VideoWriter extends ANativeObject {

	public static final String TAG = "VideoWriter";

	public VideoWriter(RecorderTask instance) {
		_initialize(instance);
	}

	public void write(ShareableByteBuffer track_buffer, long timestamp) {

		// When the native write returns false, the buffer is released here; when it returns true,
		// this method does not release it.
		if (!_write(track_buffer.getByteArray(), timestamp, track_buffer))
			track_buffer.release();
	}

	public void writeEOS() {

		_writeEOS();
	}

	public void configure(int stride, int sliceHeight, int x, int y,
	                      int width, int height, int format, int colorRange) {
		_configure(stride, sliceHeight, x, y,
				width, height, format, colorRange);
	}

	public void dispose() {

		_dispose();
	}

	private native void _initialize(RecorderTask recorder);

	private native void _configure(int stride, int sliceHeight, int x, int y,
	                               int width, int height, int format, int colorRange);

	private native boolean _write(byte[] data, long timestamp, Releasable recycler);

	private native void _writeEOS();

	private native void _dispose();

}

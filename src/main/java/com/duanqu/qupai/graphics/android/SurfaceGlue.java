/*
 * Forwards a SurfaceHolder's callbacks to a native object. Creation passes the Surface down,
 * destruction passes null, and size changes (width and height only, not format) and redraw
 * requests are forwarded as they arrive. The static setBuffersGeometry reaches native code without
 * needing an instance.
 */
package com.duanqu.qupai.graphics.android;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.duanqu.qupai.jni.ANativeObject;

public final class SurfaceGlue extends ANativeObject implements SurfaceHolder.Callback2 {
	
	public SurfaceGlue(){
		_initialize();
	}
	
	public void dispose(){
		_dispose();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		_notifySizeChange(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_setSurface(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_setSurface(null);
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		_notifyDrawRequest();
	}

	private native void _initialize();
	private native void _setSurface(Surface surface);
	private native void _notifySizeChange(int width, int height);
	private native void _notifyDrawRequest();
	private native void _dispose();
	
	public static void setBuffersGeometry(Surface s, int w, int h, int format){
		_setBuffersGeometry(s, w, h, format);
	}
	private static native void _setBuffersGeometry(Surface s, int w, int h, int format);
	
}

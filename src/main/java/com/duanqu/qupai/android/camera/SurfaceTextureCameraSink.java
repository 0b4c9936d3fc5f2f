/*
 * Receives the preview SurfaceTexture's lifetime; stop using the texture at
 * onSurfaceTextureDestroyed, because its release comes next.
 */
package com.duanqu.qupai.android.camera;

import android.graphics.SurfaceTexture;

/**
 * Takes the SurfaceTexture that a GL renderer makes for the camera preview. The renderer reports
 * it destroyed before it releases it.
 */
public interface SurfaceTextureCameraSink {

    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);

    void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);
}

/*
 * Opens an EGL10 connection to the default display and picks one RGBA8888 configuration that can
 * render OpenGL ES 2, then creates and destroys window surfaces on that display with that
 * configuration. The constructor throws on any failure, so an existing instance always holds an
 * initialized display and a chosen config. A surface must be released through the instance that
 * created it, because releaseSurface uses this instance's display.
 */
package com.duanqu.qupai.android.camera.mediacodec.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL display and RGBA8888 OpenGL ES 2 configuration that QpEgl11Surface makes its window surfaces
 * with.
 */
public class QpEgl11Core {

    /**
     * Renderable-type bit for OpenGL ES 2, which EGL10 does not declare as a constant.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final EGL10 _Egl = (EGL10) EGLContext.getEGL();
    private final EGLDisplay _Display;
    private final EGLConfig _Config;

    public QpEgl11Core() {
        _Display = _Egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the EGL major and minor version into the two-element array, which
        // is then discarded.
        if (_Display == EGL10.EGL_NO_DISPLAY || !_Egl.eglInitialize(_Display, new int[2])) {
            throw new RuntimeException("EGL initialization failed: " + _Egl.eglGetError());
        }

        // Key and value pairs ended by EGL_NONE; the colour sizes are minimums, so EGL may choose
        // a config with more bits per channel but never fewer.
        final int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] num_config = new int[1];
        // Asks for at most one match and keeps the first; a call that succeeds with zero matches
        // still counts as failure, which is why the count is checked.
        if (!_Egl.eglChooseConfig(_Display, attribs, configs, 1, num_config) || num_config[0] == 0) {
            throw new RuntimeException("no EGL config: " + _Egl.eglGetError());
        }
        _Config = configs[0];
    }

    /**
     * nativeWindow is a Surface or a SurfaceHolder.
     */
    public EGLSurface createWindowSurface(Object nativeWindow) {
        // The attribute list holds only the terminator, so the surface gets EGL's default
        // attributes.
        final EGLSurface surface = _Egl.eglCreateWindowSurface(
                _Display, _Config, nativeWindow, new int[]{EGL10.EGL_NONE});
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + _Egl.eglGetError());
        }
        return surface;
    }

    public void releaseSurface(EGLSurface surface) {
        _Egl.eglDestroySurface(_Display, surface);
    }
}

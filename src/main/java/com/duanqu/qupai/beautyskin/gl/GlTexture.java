/*
 * Creates GL texture names with fixed sampling parameters and either empty storage or a bitmap's
 * pixels, and deletes them on release. Each constructor unbinds the target afterwards, so later GL
 * calls on that target do not change this texture.
 */
package com.duanqu.qupai.beautyskin.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture with linear filtering and clamp-to-edge wrapping. Needs a current GL context.
 */
public class GlTexture extends GLObject {

    /**
     * Size of a 2D texture made without one: the recorder's default 480x480 crop.
     */
    private static final int DEFAULT_SIZE = 480;

    private int mTexture;

    /**
     * An external OES texture gets its storage from the SurfaceTexture it is bound to; a 2D
     * texture gets DEFAULT_SIZE storage so it can back a framebuffer.
     */
    public GlTexture(int target) {
        this(target, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /**
     * An empty RGBA texture of the given size, for use as a framebuffer attachment.
     */
    public GlTexture(int target, int width, int height) {
        // create leaves the texture bound, which glTexImage2D needs because it fills the texture
        // bound to the target.
        mTexture = create(target);
        // Only a 2D target gets storage here; an external OES texture cannot take glTexImage2D.
        if (target == GLES20.GL_TEXTURE_2D) {
            GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        GLES20.glBindTexture(target, 0);
    }

    /**
     * A 2D texture holding the bitmap's pixels.
     */
    public GlTexture(Bitmap bitmap) {
        mTexture = create(GLES20.GL_TEXTURE_2D);
        // Format and size come from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Generates the name and sets its parameters; the texture is left bound.
     */
    private static int create(int target) {
        final int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(target, id[0]);
        // OpenGL ES 2.0 needs linear filtering without mipmaps and clamp-to-edge wrapping for
        // non-power-of-two sizes such as 480 and for external textures.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return id[0];
    }

    public int getID() {
        return mTexture;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
        mTexture = 0;
    }
}

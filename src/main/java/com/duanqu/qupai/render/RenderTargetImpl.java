/*
 * Builds its GL objects once, in the constructor: an empty texture with storage of the given size,
 * then a framebuffer with that texture attached. BindTarget redirects drawing into it with a
 * matching viewport, and release deletes both objects and zeroes their ids.
 */
package com.duanqu.qupai.render;

import android.opengl.GLES20;

import com.duanqu.qupai.gl.GLES20Util;
import com.duanqu.qupai.gl.Texture;

/**
 * A framebuffer with one RGBA texture of the node's output size as its colour attachment.
 * Created and used on the GL thread.
 */
public class RenderTargetImpl implements RenderTarget {

    private final int _Width;
    private final int _Height;
    private final Texture _Texture = new Texture();
    private int _FrameBuffer;

    public RenderTargetImpl(int width, int height) {
        _Width = width;
        _Height = height;

        _Texture.target = GLES20.GL_TEXTURE_2D;
        _Texture.id = GLES20Util.genTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _Texture.id);
        GLES20Util.checkGLError();
        // Null data only allocates width by height RGBA storage; the contents stay undefined until
        // something is drawn into them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20Util.checkGLError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        _FrameBuffer = GLES20Util.genFramebuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _FrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, _Texture.id, 0);
        GLES20Util.checkGLError();
        // Binding back to 0 leaves the default framebuffer current, so creating a target does not
        // redirect drawing that is in progress.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void BindTarget() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _FrameBuffer);
        GLES20Util.checkGLError();
        // The viewport is set on every bind because GL keeps one viewport for all framebuffers;
        // without this, drawing would use the size of the last target.
        GLES20.glViewport(0, 0, _Width, _Height);
    }

    @Override
    public Texture getTexture() {
        return _Texture;
    }

    @Override
    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{_FrameBuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{_Texture.id}, 0);
        // With the ids zeroed, a repeated release deletes name 0, which GL ignores.
        _FrameBuffer = 0;
        _Texture.id = 0;
    }
}

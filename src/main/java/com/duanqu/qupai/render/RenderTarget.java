/*
 * The contract for an offscreen colour buffer: bind it, draw, then sample its texture; release
 * frees its GL objects.
 */
package com.duanqu.qupai.render;

import com.duanqu.qupai.gl.Texture;

/**
 * An offscreen target a node draws into; later nodes sample its texture.
 */
public interface RenderTarget {

    /**
     * Makes this target the current framebuffer and viewport; needs the GL context current.
     */
    void BindTarget();

    Texture getTexture();

    void release();
}

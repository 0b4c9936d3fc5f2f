/*
 * Runs the beauty filter as three kinds of draw call: the camera frame is copied out of its
 * external texture, blurred in one or more passes, and then blended with the palette. Each method
 * binds the target framebuffer, makes its program current, and only then sets uniforms and
 * textures, because GL uniform calls apply to the program in use. The caller supplies the programs
 * built from GlFilter's matching shaders and the textures that carry results between passes.
 */
package com.duanqu.qupai.beautyskin.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The passes of the camera beauty filter. Each pass draws into the given framebuffer, 0 being the
 * screen, with the viewport left as it is.
 */
public class BeautySkinning {

    /**
     * Draws the camera's external OES texture: positions through the crop transform, texture
     * coordinates through the frame's transform.
     */
    public void drawFirstCameraTexture(GlProgram program, int frameBuffer, int texture,
                                       FloatBuffer vertex, FloatBuffer textureCoord,
                                       float[] texTransform, float[] positionTransform) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glUseProgram(program.getID());
        program.setMatrix("uTexTransform", texTransform);
        program.setMatrix("uPositionTransform", positionTransform);
        // Unit 0 with the external target, so the program's sampler must be a samplerExternalOES,
        // as getStandardFragShader() makes.
        program.setTexture("sTexture", 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        program.drawQuad(vertex, textureCoord);
    }

    /**
     * One blur pass over a 2D texture; the offsets are the texture-coordinate step between taps.
     */
    public void drawSecondGaussTexture(GlProgram program, int frameBuffer, int texture,
                                       FloatBuffer vertex, FloatBuffer textureCoord,
                                       float texelWidthOffset, float texelHeightOffset) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glUseProgram(program.getID());
        // The taps are spaced along (texelWidthOffset, texelHeightOffset), so a pass with one of
        // them 0 blurs along the other axis only.
        program.setFloat("texelWidthOffset", texelWidthOffset);
        program.setFloat("texelHeightOffset", texelHeightOffset);
        program.setTexture("sTexture", 0, GLES20.GL_TEXTURE_2D, texture);
        program.drawQuad(vertex, textureCoord);
    }

    /**
     * Blends the camera image with its blurred copy and the level palette.
     */
    public void drawThirdSmoothLevelTexture(GlProgram program, int frameBuffer,
                                            int cameraTexture, int gaussTexture, int paletteTexture,
                                            FloatBuffer vertex, FloatBuffer textureCoord) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glUseProgram(program.getID());
        // Three distinct units, so all three samplers are read in the one pass.
        program.setTexture("sTexture", 0, GLES20.GL_TEXTURE_2D, cameraTexture);
        program.setTexture("sGaussianTexture", 1, GLES20.GL_TEXTURE_2D, gaussTexture);
        program.setTexture("sColorPalette", 2, GLES20.GL_TEXTURE_2D, paletteTexture);
        program.drawQuad(vertex, textureCoord);
    }
}

/*
 * Static helpers for a three-pass skin-smoothing render: draw the input texture, blur it into a
 * framebuffer, then blend the image, the blur and a palette. Each helper makes its program
 * current, sets its uniforms and samplers through GlProgram, and draws one quad from the given
 * vertex and texture-coordinate buffers. The class keeps no state between calls, so the caller
 * decides the textures and targets that link one pass to the next.
 */
package com.duanqu.qupai.gl;

import android.opengl.GLES20;

import com.duanqu.qupai.beautyskin.gl.GlProgram;

import java.nio.FloatBuffer;

/**
 * The passes of BeautyRenderer's beauty filter. The camera and smoothing passes draw into the
 * framebuffer and viewport the caller has bound; the blur pass binds its own framebuffer.
 */
public final class BeautySkinning {

    /**
     * Draws the input texture, of the given target, with positions through the crop transform and
     * texture coordinates through the frame's transform.
     */
    public static void drawFirstCameraTexture(GlProgram program, int target, int texture,
                                              FloatBuffer vertex, FloatBuffer textureCoord,
                                              float[] texTransform, float[] positionTransform) {
        // The program is made current first, because GL applies uniform values to the program in
        // use.
        GLES20.glUseProgram(program.getID());
        program.setMatrix("uTexTransform", texTransform);
        program.setMatrix("uPositionTransform", positionTransform);
        // Only this pass takes the texture target from the caller; the other passes fix
        // GL_TEXTURE_2D.
        program.setTexture("sTexture", 0, target, texture);
        program.drawQuad(vertex, textureCoord);
    }

    /**
     * One blur pass of a 2D texture into the framebuffer, over a width by height viewport; the
     * offsets are the texture-coordinate step between taps.
     */
    public static void drawSecondGaussTexture(GlProgram program, int frameBuffer, int texture,
                                              FloatBuffer vertex, FloatBuffer textureCoord,
                                              float texelWidthOffset, float texelHeightOffset,
                                              int width, int height) {
        // The framebuffer and viewport stay bound after this returns, so the caller must bind its
        // own target again before the next pass.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program.getID());
        program.setFloat("texelWidthOffset", texelWidthOffset);
        program.setFloat("texelHeightOffset", texelHeightOffset);
        program.setTexture("sTexture", 0, GLES20.GL_TEXTURE_2D, texture);
        program.drawQuad(vertex, textureCoord);
    }

    /**
     * Blends the camera image with its blurred copy and the level palette.
     */
    public static void drawThirdSmoothLevelTexture(GlProgram program,
                                                   int cameraTexture, int gaussTexture, int paletteTexture,
                                                   FloatBuffer vertex, FloatBuffer textureCoord) {
        GLES20.glUseProgram(program.getID());
        // Distinct units 0, 1 and 2 let all three textures be sampled in the same draw.
        program.setTexture("sTexture", 0, GLES20.GL_TEXTURE_2D, cameraTexture);
        program.setTexture("sGaussianTexture", 1, GLES20.GL_TEXTURE_2D, gaussTexture);
        program.setTexture("sColorPalette", 2, GLES20.GL_TEXTURE_2D, paletteTexture);
        program.drawQuad(vertex, textureCoord);
    }
}

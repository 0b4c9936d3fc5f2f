/*
 * Builds the GLSL source strings for the beauty passes. There is a pass-through for the camera
 * frame, a separable Gaussian blur whose taps are worked out in Java and written into the source
 * as constants, and the skin blend with its palette lookup. The blur's vertex and fragment shaders
 * must be built with the same radius and sigma. Both derive the tap count and order from the same
 * weights, and the blurCoordinates array declared in each must match.
 */
package com.duanqu.qupai.beautyskin.gl;

import android.opengl.GLES11Ext;

import java.util.Locale;

/**
 * GLSL sources of the beauty passes. Every vertex shader takes aPosition and aTextureCoord, as
 * GlProgram.drawQuad feeds them.
 */
public class GlFilter {

    /**
     * Positions are moved by uPositionTransform (the crop) and texture coordinates by
     * uTexTransform (the camera frame's transform).
     */
    public static String getStandardVertShader() {
        return ""
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "uniform mat4 uPositionTransform;\n"
                + "uniform mat4 uTexTransform;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "    gl_Position = uPositionTransform * aPosition;\n"
                + "    vTextureCoord = (uTexTransform * aTextureCoord).xy;\n"
                + "}\n";
    }

    /**
     * Samples a camera frame, which comes as an external OES texture.
     */
    public static String getStandardFragShader() {
        return getStandardFragShader(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Samples sTexture as the given target: an external OES texture or a plain 2D one.
     */
    public static String getStandardFragShader(int target) {
        // Only an external target gets the extension line and samplerExternalOES; every other
        // target, not just GL_TEXTURE_2D, gets sampler2D.
        final boolean external = target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        return ""
                + (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\n"
                + (external ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n")
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "}\n";
    }

    /**
     * Passes positions and texture coordinates through unchanged, for passes that draw a 2D
     * texture over the whole viewport with mVertexLocation and mTextureCoord.
     */
    public static String getBeautySkinningVertShader() {
        return ""
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "    gl_Position = aPosition;\n"
                + "    vTextureCoord = aTextureCoord.xy;\n"
                + "}\n";
    }

    /**
     * Blends each pixel toward its blurred value as far as its colour is near the skin tone, then
     * brightens it through the level's palette: the palette's x axis is the input channel value.
     */
    public static String getBeautySkinningFragShader() {
        // The skin weight falls linearly with the summed red and blue distance from the constants.
        // A pixel exactly on them gets weight 1 and takes the blurred colour. At a distance of
        // 0.25 it gets 0.5, an even mix, and at 0.5 or more it gets 0 and stays sharp. Alpha is
        // kept from the camera pixel.
        return ""
                + "precision mediump float;\n"
                + "uniform sampler2D sTexture;\n"
                + "uniform sampler2D sGaussianTexture;\n"
                + "uniform sampler2D sColorPalette;\n"
                + "varying vec2 vTextureCoord;\n"
                + "const float SKIN_RED = " + format(0x7F / 255f) + ";\n"
                + "const float SKIN_BLUE = " + format(0x8C / 255f) + ";\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "    vec4 blurred = texture2D(sGaussianTexture, vTextureCoord);\n"
                + "    float skin = clamp(1.0 - 2.0 * (abs(color.r - SKIN_RED) + abs(color.b - SKIN_BLUE)), 0.0, 1.0);\n"
                + "    vec3 result = mix(color.rgb, blurred.rgb, skin);\n"
                + "    result.r = texture2D(sColorPalette, vec2(result.r, 0.5)).r;\n"
                + "    result.g = texture2D(sColorPalette, vec2(result.g, 0.5)).g;\n"
                + "    result.b = texture2D(sColorPalette, vec2(result.b, 0.5)).b;\n"
                + "    gl_FragColor = vec4(result, color.a);\n"
                + "}\n";
    }

    /**
     * The tap positions of a one-dimensional Gaussian of the given radius, paired so that each
     * linearly filtered sample covers two texels. The step between texels comes from the
     * texelWidthOffset and texelHeightOffset uniforms, which also give the blur direction.
     */
    public static String getVertexShaderForOptimizedBlurOfRadius(int radius, float sigma) {
        // Example: radius 2 and sigma 1 give weights of about 0.403, 0.244 and 0.054. The pair (1,
        // 2) merges into weight 0.299 at offset 1.18, so three taps sit at 0, +1.18 and -1.18
        // texel steps.
        final float[] weights = getGaussian(sigma, radius);
        final float[] offsets = new float[weights.length];
        optimizeSymmetricGaussian(weights, offsets);

        final StringBuilder sb = new StringBuilder()
                .append("attribute vec4 aPosition;\n")
                .append("attribute vec4 aTextureCoord;\n")
                .append("uniform float texelWidthOffset;\n")
                .append("uniform float texelHeightOffset;\n")
                .append("varying vec2 blurCoordinates[").append(weights.length).append("];\n")
                .append("void main() {\n")
                .append("    gl_Position = aPosition;\n")
                .append("    vec2 texelStep = vec2(texelWidthOffset, texelHeightOffset);\n");
        // Tap i lands offsets[i] steps from the vertex's coordinate; the varyings are
        // interpolated, so the fragment shader samples them without arithmetic of its own.
        for (int i = 0; i < offsets.length; ++i) {
            sb.append("    blurCoordinates[").append(i).append("] = aTextureCoord.xy + texelStep * ")
                    .append(format(offsets[i])).append(";\n");
        }
        return sb.append("}\n").toString();
    }

    /**
     * Sums the taps placed by the matching vertex shader with their Gaussian weights.
     */
    public static String getFragmentShaderForOptimizedBlurOfRadius(int radius, float sigma) {
        final float[] weights = getGaussian(sigma, radius);
        final float[] offsets = new float[weights.length];
        optimizeSymmetricGaussian(weights, offsets);

        final StringBuilder sb = new StringBuilder()
                .append("precision mediump float;\n")
                .append("uniform sampler2D sTexture;\n")
                .append("varying vec2 blurCoordinates[").append(weights.length).append("];\n")
                .append("void main() {\n")
                .append("    vec4 sum = vec4(0.0);\n");
        // Weight i goes with tap i in the order the vertex shader wrote them; the weights sum to
        // 1, so a flat image comes out unchanged.
        for (int i = 0; i < weights.length; ++i) {
            sb.append("    sum += texture2D(sTexture, blurCoordinates[").append(i).append("]) * ")
                    .append(format(weights[i])).append(";\n");
        }
        return sb.append("    gl_FragColor = sum;\n").append("}\n").toString();
    }

    /**
     * GLSL float literals need a point whatever the default locale is.
     */
    private static String format(float value) {
        return String.format(Locale.US, "%f", value);
    }

    /**
     * The centre tap and one side, radius + 1 weights, normalised so that the mirrored kernel
     * sums to 1.
     */
    private static float[] getGaussian(float sigma, int radius) {
        // Entry i is i texels from the centre. The constant factor cancels in the normalisation
        // below, so only the exp shape matters.
        final float[] w = new float[radius + 1];
        for (int i = 0; i < w.length; ++i) {
            w[i] = (float) (Math.exp(-(i * i) / (2.0 * sigma * sigma)) / (sigma * Math.sqrt(2.0 * Math.PI)));
        }
        // The centre counts once and every other weight twice for its mirror. For radius 2 and
        // sigma 1 the raw weights are in proportion 1 : 0.607 : 0.135, so w0 becomes 1 / 2.484,
        // about 0.403.
        float sum = w[0];
        for (int i = 1; i < w.length; ++i) {
            sum += 2 * w[i];
        }
        for (int i = 0; i < w.length; ++i) {
            w[i] /= sum;
        }
        return w;
    }

    /**
     * Merges neighbouring taps into one sample at their weighted position; each pair's second
     * entry is the mirrored sample on the other side. With an even count the centre tap is halved
     * so it pairs on both sides.
     */
    private static void optimizeSymmetricGaussian(float[] weights, float[] offsets) {
        final int base;
        // Pairs are (i, i + 1) from base on. An odd length leaves index 0 alone as the centre tap
        // at offset 0. An even length folds half the centre into the first pair and half into its
        // mirror: for example, radius 3 gives 4 weights and the pairs (0, 1) and (2, 3).
        if (weights.length % 2 == 0) {
            base = 0;
            weights[0] /= 2;
        } else {
            offsets[0] = 0;
            base = 1;
        }
        for (int i = base; i < weights.length; i += 2) {
            final float sum = weights[i] + weights[i + 1];
            // The pair's weighted mean position (i × w[i] + (i + 1) × w[i+1]) / sum simplifies to
            // i + w[i+1] / sum; linear filtering there returns the same blend of the two texels.
            offsets[i] = i + weights[i + 1] / sum;
            // Slot i + 1 no longer stands for texel i + 1: it becomes the merged sample on the
            // other side with the same weight, so the kernel stays symmetric and still sums to 1.
            offsets[i + 1] = -offsets[i];
            weights[i] = sum;
            weights[i + 1] = sum;
        }
    }
}

/*
 * Compiles and links one shader program and draws textured quads with it. It also holds the shared
 * quad geometry, and builds the pixel-space vertices and crop matrix that the first beauty pass
 * uses. Callers make the program current, set uniforms and textures through the setters, then call
 * drawQuad. release frees the program and sets the id back to 0.
 */
package com.duanqu.qupai.beautyskin.gl;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A program linked from vertex and fragment source, plus the quads the beauty passes draw. Every
 * quad is a four-vertex triangle strip whose vertices pair, in order, with mTextureCoord. Needs a
 * current GL context.
 */
public class GlProgram extends GLObject {
    private static final String TAG = "GlProgram";

    /** Texture coordinates of the strip: bottom-left, bottom-right, top-left, top-right. */
    public static final FloatBuffer mTextureCoord = toBuffer(new float[]{
            0, 0,
            1, 0,
            0, 1,
            1, 1,
    });

    /** The whole viewport in clip space. */
    public static final FloatBuffer mVertexLocation = toBuffer(new float[]{
            -1, -1,
            1, -1,
            -1, 1,
            1, 1,
    });

    /**
     * A width by height image in pixels with y growing downward, so the image's bottom row (y =
     * height) takes texture row 0.
     */
    public static FloatBuffer getVertexArray(int width, int height) {
        // Paired with mTextureCoord, (0, height) takes (0, 0) and (width, 0) takes (1, 1), so the
        // texture is flipped vertically onto the y-down pixel space.
        return toBuffer(new float[]{
                0, height,
                width, height,
                0, 0,
                width, 0,
        });
    }

    /**
     * Maps the crop rectangle of the pixel space above onto clip space, so only the cropped part
     * fills the viewport.
     */
    public static float[] getScaleTranslation(Rect crop) {
        final float[] m = new float[16];
        // bottom and top are swapped against a y-up space because pixel y grows downward. For a
        // crop of (0, 0, 480, 480), x 0 maps to -1 and x 480 to +1, while y 480 maps to -1 and y 0
        // to +1. Near 1 and far -1 leave z as it is.
        Matrix.orthoM(m, 0, crop.left, crop.right, crop.bottom, crop.top, 1.0f, -1.0f);
        return m;
    }

    private static FloatBuffer toBuffer(float[] data) {
        // Direct and in native order because the GL binding reads vertex arrays from native
        // memory; position 0 because glVertexAttribPointer starts at the buffer's position.
        final FloatBuffer buf = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(data).position(0);
        return buf;
    }

    /**
     * 0 when compiling or linking failed, and after release().
     */
    private int mProgram;

    /**
     * A shader that fails to compile or a program that fails to link is logged and leaves the id
     * at 0.
     */
    public GlProgram(String vertexSource, String fragmentSource) {
        final int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        final int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // glDeleteShader ignores 0, so both can be deleted without knowing which one failed.
        if (vs == 0 || fs == 0) {
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            return;
        }

        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // The linked program keeps working after its shaders are deleted.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return;
        }
        mProgram = program;
    }

    private static int loadShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader) + "\n" + source);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public int getID() {
        return mProgram;
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }

    /**
     * Draws the strip with this program: vertex positions go to aPosition and texture
     * coordinates to aTextureCoord, two floats each. Uniforms and textures must be set first.
     */
    public void drawQuad(FloatBuffer vertex, FloatBuffer textureCoord) {
        // Looked up by name on every draw, so any program whose vertex shader declares these two
        // attributes can use it.
        final int aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        final int aTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");

        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureCoord);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disabled again so the client arrays do not stay enabled for the next draw.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);
    }

    /**
     * Binds the texture to the given unit and points the named sampler at it.
     */
    public void setTexture(String name, int unit, int target, int texture) {
        // The unit is made active first because glBindTexture binds to the active unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture);
        // glUniform1i goes to the program in use, so this program must already be current; a name
        // the shader lacks gives location -1, which GL ignores. The same holds for setMatrix and
        // setFloat.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, name), unit);
    }

    public void setMatrix(String name, float[] value) {
        // Column-major and not transposed, as android.opengl.Matrix produces.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, name), 1, false, value, 0);
    }

    public void setFloat(String name, float value) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, name), value);
    }
}

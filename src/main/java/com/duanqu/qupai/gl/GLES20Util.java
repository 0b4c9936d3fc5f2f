/*
 * Static helpers over GLES20 calls: they generate single object names, map texture unit numbers,
 * read pixels into a Bitmap, query integers and check for GL errors. Each call needs a current GL
 * context on the calling thread.
 */
package com.duanqu.qupai.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class GLES20Util {

	/**
	 * Each gen method asks GL for one name through a one-element array and returns that name.
	 */
	public static int genBuffer() {

		final int[] tmp = new int[1];

		GLES20.glGenBuffers(1, tmp, 0);

		return tmp[0];
	}


	public static int genFramebuffer() {

		final int[] tmp = new int[1];

		GLES20.glGenFramebuffers(1, tmp, 0);

		return tmp[0];
	}

	public static int genTexture() {

		final int tmp[] = new int[1];

		GLES20.glGenTextures(1, tmp, 0);

		return tmp[0];
	}

	/**
	 * Maps a unit number to its GL enum, so unit 3 gives GL_TEXTURE0 + 3. Units 32 and above
	 * throw. Negative values are not checked.
	 */
	public static int getTextureUnitID(int textureUnit){

		if(textureUnit>=32){
			throw new UnsupportedOperationException();
		}

		return GLES20.GL_TEXTURE0+textureUnit;
	}

	public static int genRenderBuffer() {
		int[] tmp = new int[1];
		GLES20.glGenRenderbuffers(1, tmp, 0);
        return tmp[0];
    }

    /**
     * The pixel format and type come from the bitmap's own config through GLUtils, so the read
     * matches the bitmap layout.
     */
    public static void readPixels(int x, int y, Bitmap bitmap) {
		final int format = GLUtils.getInternalFormat(bitmap);
		final int type = GLUtils.getType(bitmap);

        _readPixels(x, y, format, type, bitmap);
    }

	private native static void _readPixels(
            int x            , int y            ,
            int format       , int type         ,
            Bitmap bitmap);


	public static int getInteger(int name){

		final int[] data = new int[1];

		GLES20.glGetIntegerv(name,data,0);

		return data[0];
	}

	/**
	 * Reads one pending error flag. If it is nonzero, it logs the code in hex and throws a
	 * RuntimeException.
	 */
	public static void checkGLError() {
		final int error;

		if ((error = GLES20.glGetError()) != 0) {
			final String message = "glError 0x" + Integer.toHexString(error);
			Log.e("GL", message);
			throw new RuntimeException(message);
		}
	}

}

/*
 * Wraps one OpenGL ES 2.0 framebuffer whose colour attachment is the given 2D texture. The
 * constructor and release make GL calls, so they need a GL context current on the calling thread.
 */
package com.duanqu.qupai.beautyskin.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

public class GlFrameBuffer extends GLObject {
    private static String tag = "GlFrameBuffer";
    private IntBuffer mFrameBuffer = IntBuffer.allocate(1);

    public GlFrameBuffer(int textureID){
        GLES20.glGenFramebuffers(1, mFrameBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer.get(0));
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureID, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if(status != GLES20.GL_FRAMEBUFFER_COMPLETE){
            // When the framebuffer is incomplete, the stored id becomes 0, which names the default
            // framebuffer, so getID returns 0.
            mFrameBuffer.put(0, 0);
            Log.e(tag, "GlFrameBuffer complete failed");
        }
        
        // Rebinds the default framebuffer so later drawing does not go into the texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release(){
        GLES20.glDeleteFramebuffers(1, mFrameBuffer);
    }

    public int getID(){
        return mFrameBuffer.get(0);
    }
}

/*
 * Holds float vertex data together with the GL buffer name it is uploaded into. The data is
 * wrapped in a FloatBuffer, so changes to the array returned by getArray show up in the next
 * commit. Calling commit needs a current GL context.
 */
package com.duanqu.qupai.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class ArrayGeometryData {
    public final int                    id;
    public final FloatBuffer            data;
    public final int                    hint;
    public final int                    size;

    public ArrayGeometryData(int id,float[] data,int hint){
        this.id     =   id;
        this.data   =   FloatBuffer.wrap(data);
        this.hint   =   hint;
        // This is the size in bytes, at 4 bytes per float. For example, 8 floats give 32.
        this.size   =   data.length*4;
    }

    public float[] getArray(){
        return data.array();
    }

    /**
     * Binds this buffer as GL_ARRAY_BUFFER and re-uploads the whole array. The upload always uses
     * GL_DYNAMIC_DRAW.
     */
    public void commit(){

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,id);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,this.size,data,GLES20.GL_DYNAMIC_DRAW);
    }

    public static ArrayGeometryData wrap(float[] data){

        return new ArrayGeometryData(
                GLES20Util.genBuffer(),
                data,
                GLES20.GL_DYNAMIC_DRAW);
    }
}

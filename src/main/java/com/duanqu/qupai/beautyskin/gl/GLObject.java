/*
 * Empty base type that GlFrameBuffer extends; it holds no state.
 */
package com.duanqu.qupai.beautyskin.gl;

public class GLObject {

    public GLObject(){
    }
}

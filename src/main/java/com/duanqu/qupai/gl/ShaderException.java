/*
 * Builds its message from a prefix chosen by the status, then the log.
 */
package com.duanqu.qupai.gl;

import android.opengl.GLES20;

/**
 * A shader that failed to compile or a program that failed to link. The message holds the
 * driver's info log and, for a compile failure, the full source that was compiled.
 */
public class ShaderException extends Exception {

    public ShaderException(String info_log, int status) {
        super(describe(status) + info_log);
    }

    public ShaderException(String info_log, int status, String source) {
        super(describe(status) + info_log + "\n" + source);
    }

    private static String describe(int status) {
        // Only GL_LINK_STATUS reads as a link failure; any other status, such as
        // GL_COMPILE_STATUS, gives the compile prefix.
        return status == GLES20.GL_LINK_STATUS ? "link failed: " : "compile failed: ";
    }
}

/*
 * Gives the holder's bytes as a plain array.
 */
package com.duanqu.qupai.buffer;

/**
 * A buffer whose bytes can be handed out as an array, e.g. to the camera as a callback buffer.
 */
public interface ByteArrayHolder {

    byte[] getByteArray();
}

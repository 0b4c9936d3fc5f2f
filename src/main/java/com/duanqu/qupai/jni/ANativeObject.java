/*
 * Keeps the native peer's address in one field that Java code only reads.
 */
package com.duanqu.qupai.jni;

/**
 * Base of the Java objects that own a native peer. The native side stores the peer's address in
 * _NativeHandle when the subclass initializes it and sets it back to 0 when the peer is freed.
 */
public abstract class ANativeObject {

    /**
     * Only native code writes it, so its name and type must not change.
     */
    private long _NativeHandle;

    /**
     * True while a native peer is attached.
     */
    protected boolean initCheck() {
        return _NativeHandle != 0;
    }
}

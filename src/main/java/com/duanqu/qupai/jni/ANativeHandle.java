package com.duanqu.qupai.jni;

/**
 * Handle of a native object that is created for, and owned by, another native object (a writer
 * of a recorder task); the peer's address lives in the inherited _NativeHandle.
 */
public abstract class ANativeHandle extends ANativeObject {
}

/*
 * The contract for giving back a held object; Java holders and native holders both call release()
 * the same way.
 */
package com.duanqu.qupai.ref;

/**
 * Something whose holder gives it back with release() when done with it; native code holding a
 * Java object calls release() too.
 */
public interface Releasable {

    void release();
}

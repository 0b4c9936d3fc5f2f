/*
 * Immutable pair that checks nothing: a null pass or an index of -1 is kept exactly as passed.
 */
package com.duanqu.qupai.gl;

/**
 * Names one value uniform slot of a drawing pass by its index in the program's list. The index is
 * taken as found, so an unknown name gives -1.
 */
public final class UniformBinding {

    public final DrawingPass    pass;
    public final int            index;

    public UniformBinding(DrawingPass pass, int index) {
        this.pass   = pass;
        this.index  = index;
    }

}

/*
 * Immutable bundle of four texture parameter values, stored as given with no checking; a different
 * setting needs a new instance.
 */
package com.duanqu.qupai.gl;

/**
 * Wrap and filter parameters that RendererImpl applies to a texture before drawing with it.
 */
public final class Sampler {

    public final int wrapS;
    public final int wrapT;
    public final int minFilter;
    public final int magFilter;

    public Sampler(int wrapS, int wrapT, int minFilter, int magFilter) {
        this.wrapS      = wrapS;
        this.wrapT      = wrapT;
        this.minFilter  = minFilter;
        this.magFilter  = magFilter;
    }

}

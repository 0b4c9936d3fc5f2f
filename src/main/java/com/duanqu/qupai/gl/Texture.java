/*
 * Plain mutable holder: id and target start at 0 and currentSampler at null until assigned.
 */
package com.duanqu.qupai.gl;

/**
 * A GL texture name with its target. currentSampler is the sampler whose parameters were last
 * applied to it, so RendererImpl sets them again only when another sampler is used.
 */
public final class Texture {

    public int      id;
    public int      target;
    public Sampler  currentSampler;

}

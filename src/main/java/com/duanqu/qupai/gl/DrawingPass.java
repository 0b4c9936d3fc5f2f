/*
 * Holds the per-draw inputs for one pipeline: vertex accessors and buffers, uniform values, and
 * textures with samplers. Each array is sized from the program's attribute, uniform and sampler
 * lists. Index i in each array lines up with entry i of the matching program list, and
 * RendererImpl.draw relies on that. The binding objects carry an index found by name and write
 * into these arrays.
 */
package com.duanqu.qupai.gl;

public final class DrawingPass {

    public static class Builder{
        Pipeline _Pipeline;

        public Builder setPipeline(Pipeline pipeline){
            _Pipeline = pipeline;
            return this;
        }

        /**
         * A pipeline must be set first. The constructor reads pipeline.program immediately and
         * fails if either is null.
         */
        public DrawingPass get(){
            return new DrawingPass(this);
        }
    }

	public final Pipeline	pipeline;
	public       int		vertexCount;
	public       int		vertexOffset;
	public final	VertexAccessor[]	vertexAccessorList;
    public final    int[]       vertexBufferList;
    public final    Texture[]   textureList;
    public final    Sampler[]   samplerList;
    public final    float[][]   uniformDataList;
	public final	int[]		uniformOffsetList;

    DrawingPass(Builder i){

        this.pipeline = i._Pipeline;

        // Slots start empty: null accessors, textures, samplers and uniform arrays, and zero
        // buffers and offsets. Each one has to be filled before draw reads it.
        final Program program = pipeline.program;

		final int attrib_num = program.attribList.length;
		this.vertexAccessorList = new VertexAccessor[attrib_num];
		this.vertexBufferList   = new int[attrib_num];

		final int uniform_num = program.uniformList.length;
		this.uniformDataList    = new float[uniform_num][];
		this.uniformOffsetList  = new int[uniform_num];

        final int sampler_num = program.samplerList.length;
        this.textureList = new Texture[sampler_num];
        this.samplerList = new Sampler[sampler_num];
    }

	public int findAttrib(String name) {
        return pipeline.program.findAttrib(name);
    }

	public int findUniform(String name) {
        return pipeline.program.findUniform(name);
    }

    public int findSampler(String name){
        return pipeline.program.findSampler(name);
    }

	public UniformBinding getUniformBinding(String name){
        int ix = findUniform(name);
        return new UniformBinding(this, ix);
    }

	public AttribBinding getAttribBinding(String name) {
		int ix = findAttrib(name);
        return new AttribBinding(this, ix);
	}

    public SamplerBinding getSamplerBinding(String name){
        int ix  = findSampler(name);
        return new SamplerBinding(this, ix);
    }

	/**
	 * The array is stored by reference with its start offset. Later edits to the array change what
	 * the next draw uploads.
	 */
	public void setUniformData(int index,float[] data,int offset){

		this.uniformDataList[index]     = data;
		this.uniformOffsetList[index]   = offset;
	}

	public float[] getUniformData(int index){

		return uniformDataList[index];
	}

    /**
     * The texture and sampler go in the same slot, which draw binds to texture unit index.
     */
    public void setSamplerData(int index,Texture texture,Sampler sampler){

        this.textureList[index] = texture;
        this.samplerList[index] = sampler;
    }

}

/*
 * Collects a program's GL id, its build description and three lists of active inputs through the
 * chainable Builder, then freezes them into arrays in the order they were added. The find methods
 * turn a name into an index of that array, so the add order fixes every index callers use.
 */
package com.duanqu.qupai.gl;

import java.util.ArrayList;

/**
 * A linked GL program with its active attributes, value uniforms and samplers; DrawingPass sizes
 * its slot arrays from these lists and indexes them the same way.
 */
public final class Program {

    /**
     * Describes how a program is built. ShaderCache keys its programs by it, so implementations
     * define equals and hashCode.
     */
    public interface CreateInfo {
    }

    public static final class Builder {

        /**
         * Stays 0, and _CreateInfo stays null, when the setter is never called; the constructor
         * copies both without checking.
         */
        private int         _ID;
        private CreateInfo  _CreateInfo;

        private final ArrayList<ActiveAttrib>  _AttribList  = new ArrayList<ActiveAttrib>();
        private final ArrayList<ActiveUniform> _UniformList = new ArrayList<ActiveUniform>();
        private final ArrayList<ActiveSampler> _SamplerList = new ArrayList<ActiveSampler>();

        public Builder setID(int id) {
            _ID = id;
            return this;
        }

        public Builder setCreateInfo(CreateInfo create_info) {
            _CreateInfo = create_info;
            return this;
        }

        public Builder addAttrib(int location, int size, int type, String name) {
            _AttribList.add(new ActiveAttrib(location, size, type, name));
            return this;
        }

        public Builder addUniform(int location, int size, int type, String name) {
            _UniformList.add(new ActiveUniform(location, size, type, name));
            return this;
        }

        public Builder addSampler(int location, int size, int type, String name) {
            _SamplerList.add(new ActiveSampler(location, size, type, name));
            return this;
        }

        /**
         * Each call builds a fresh Program from the lists as they are now; the lists are copied to
         * arrays, so later adds leave programs already made unchanged.
         */
        public Program get() {
            return new Program(this);
        }
    }

    public final int                id;
    public final CreateInfo         createInfo;
    public final ActiveAttrib[]     attribList;
    public final ActiveUniform[]    uniformList;
    public final ActiveSampler[]    samplerList;

    private Program(Builder b) {
        this.id             = b._ID;
        this.createInfo     = b._CreateInfo;
        this.attribList     = b._AttribList.toArray(new ActiveAttrib[b._AttribList.size()]);
        this.uniformList    = b._UniformList.toArray(new ActiveUniform[b._UniformList.size()]);
        this.samplerList    = b._SamplerList.toArray(new ActiveSampler[b._SamplerList.size()]);
    }

    /**
     * Index of the named attribute in attribList, or -1 if the program has no such active
     * attribute.
     */
    public int findAttrib(String name) {
        for (int i = 0; i < attribList.length; ++i) {
            // Linear scan with an exact, case-sensitive match; when two entries share a name, the
            // first index wins.
            if (attribList[i].name.equals(name)) return i;
        }
        return -1;
    }

    /**
     * Same search as findAttrib, over uniformList, returning -1 when absent.
     */
    public int findUniform(String name) {
        for (int i = 0; i < uniformList.length; ++i) {
            if (uniformList[i].name.equals(name)) return i;
        }
        return -1;
    }

    /**
     * Same search over samplerList; its result is the index a SamplerBinding holds.
     */
    public int findSampler(String name) {
        for (int i = 0; i < samplerList.length; ++i) {
            if (samplerList[i].name.equals(name)) return i;
        }
        return -1;
    }

}

/*
 * Gathers definitions and per-stage URI lists in a Builder, then freezes them: the definitions
 * become one text block and the lists become unmodifiable copies. equals and hashCode compare
 * exactly these three values, which is what lets the object act as a cache key. getSourceURI hands
 * out the frozen list for one stage.
 */
package com.duanqu.qupai.gl;

import android.net.Uri;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A program built from shader sources named by URI, with a set of preprocessor definitions that
 * ShaderCache puts in front of both stages. Two sources with the same definitions and the same
 * URI lists are equal, so they share one cached program.
 */
public final class URIProgramSource implements Program.CreateInfo {

    public static final class Builder {

        // Sorted by name, so the order of define() calls does not make two sources differ.
        private final TreeMap<String, String> _DefineMap = new TreeMap<String, String>();
        private final ArrayList<Uri> _VertexShaderList = new ArrayList<Uri>();
        private final ArrayList<Uri> _FragmentShaderList = new ArrayList<Uri>();

        public Builder define(String name, String value) {
            // A second define of the same name replaces its value instead of adding a line.
            _DefineMap.put(name, value);
            return this;
        }

        /**
         * Sources of one stage are concatenated in the order they are added.
         */
        public Builder addVertexShader(Uri uri) {
            // Duplicates are kept, so adding a URI twice includes that source twice and makes a
            // different key.
            _VertexShaderList.add(uri);
            return this;
        }

        public Builder addFragmentShader(Uri uri) {
            _FragmentShaderList.add(uri);
            return this;
        }

        public URIProgramSource get() {
            return new URIProgramSource(this);
        }
    }

    /**
     * Kept as the generated text, so equality compares exactly the lines that get prepended.
     */
    private final String    _DefineList;
    private final List<Uri> _VertexShaderList;
    private final List<Uri> _FragmentShaderList;

    private URIProgramSource(Builder b) {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : b._DefineMap.entrySet()) {
            // Example: define("B","2") then define("A","1") gives "#define A 1\n#define B 2\n";
            // values are appended verbatim, and with no definitions the text is empty.
            sb.append("#define ").append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        _DefineList         = sb.toString();
        // Copied before wrapping, so later builder calls can't change this source or its hash
        // while it serves as a key.
        _VertexShaderList   = Collections.unmodifiableList(new ArrayList<Uri>(b._VertexShaderList));
        _FragmentShaderList = Collections.unmodifiableList(new ArrayList<Uri>(b._FragmentShaderList));
    }

    /**
     * One "#define NAME VALUE" line per definition.
     */
    public String getDefineList() {
        return _DefineList;
    }

    /**
     * Only GL_VERTEX_SHADER and GL_FRAGMENT_SHADER are known; any other type throws.
     */
    public List<Uri> getSourceURI(int shader_type) {
        switch (shader_type) {
            case GLES20.GL_VERTEX_SHADER:
                return _VertexShaderList;
            case GLES20.GL_FRAGMENT_SHADER:
                return _FragmentShaderList;
            default:
                throw new UnsupportedOperationException("unknown shader type: " + shader_type);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof URIProgramSource)) return false;

        final URIProgramSource that = (URIProgramSource) o;
        return _DefineList.equals(that._DefineList)
                && _VertexShaderList.equals(that._VertexShaderList)
                && _FragmentShaderList.equals(that._FragmentShaderList);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal sources always hash alike.
        int h = _DefineList.hashCode();
        h = 31 * h + _VertexShaderList.hashCode();
        h = 31 * h + _FragmentShaderList.hashCode();
        return h;
    }
}

/*
 * Compiles and links GLES 2.0 shader programs from asset files and keeps one Program per create
 * info. add looks up the cache and builds on a miss: createProgram reads and joins the source
 * URIs, buildProgram compiles and links them, then the active uniforms and attributes are queried
 * from GL and recorded in a Program.Builder. All GL calls need a current GL context on the calling
 * thread. A compile or link failure throws ShaderException and frees the failed GL object, and
 * nothing is added to the cache.
 */
package com.duanqu.qupai.gl;

import android.content.res.AssetManager;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class ShaderCache {

    private static final String TAG = "ShaderCache";

    public ShaderCache(AssetManager assets_) {
        _Assets = assets_;
    }

    private final AssetManager _Assets;

    /**
     * Keyed by the create info, so a lookup hit depends on its equals and hashCode.
     */
    private final HashMap< Program.CreateInfo, Program > _Cache =
            new HashMap< Program.CreateInfo, Program >();

    public Program add(Program.CreateInfo create_info_)
            throws ShaderException,IOException {

        // On a hit, the cached Program is returned and no GL work is done.
        Program ret = _Cache.get(create_info_);
        if(ret != null) return ret;

        ret = createProgram(create_info_);

        _Cache.put(create_info_, ret);

        return ret;
    }

    /**
     * Only empties the map. It makes no GL call, so program objects are not deleted here.
     */
    public void clear() {
        _Cache.clear();
    }

    private Program createProgram(Program.CreateInfo create_info_)
            throws ShaderException, IOException {

        // Only URIProgramSource is handled; any other create info type throws
        // UnsupportedOperationException.
        if(create_info_ instanceof URIProgramSource) {

            final URIProgramSource info = (URIProgramSource)create_info_;

            final String define_list = info.getDefineList();

            // Each stage's source is the define list followed by every URI's text in order; with
            // two vertex URIs this gives define_list + text1 + text2.
            String vs = define_list;
            for(Uri u : info.getSourceURI(GLES20.GL_VERTEX_SHADER))
                vs += this.readString(u);

            String fs = define_list;
            for(Uri u : info.getSourceURI(GLES20.GL_FRAGMENT_SHADER))
                fs += this.readString(u);

            final int id = buildProgram(vs, fs);

            Program.Builder builder = new Program.Builder()
                    .setID(id)
                    .setCreateInfo(create_info_);

            addActiveUniformList(id, builder);
            addActiveAttribList(id, builder);

            return builder.get();
        }

        throw new UnsupportedOperationException();
    }

    private static void addActiveUniformList(int program_, Program.Builder builder_) {

        final int[] length = new int[1];
        final int[] size   = new int[1];
        final int[] type   = new int[1];

        // The size and length arrays are used first to hold the uniform count and the longest
        // name, then reused as output slots for each uniform.
        GLES20.glGetProgramiv(program_, GLES20.GL_ACTIVE_UNIFORMS, size, 0);
        GLES20.glGetProgramiv(program_, GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH, length, 0);

        final int count   = size[0];
        final int max_len = length[0];
        // The buffer is sized from the longest active name, so glGetActiveUniform never needs to
        // truncate; the returned length excludes the terminator, so the String takes exactly l
        // bytes.
        final byte[] name_buf = new byte[max_len];

        int loc = 0;
        for(int i = 0; i < count; ++i) {

            GLES20.glGetActiveUniform(program_,
                    i,
                    name_buf.length,
                    length, 0,
                    size, 0,
                    type, 0,
                    name_buf, 0);

            final int l = length[0];
            final int s = size[0];
            final int t = type[0];

            final String name = new String(name_buf, 0, l, Charsets.US_ASCII);

            loc = GLES20.glGetUniformLocation(program_, name);

            // Float scalars, vectors and matrices become uniforms, and the 2D, cube and external
            // OES samplers become samplers. Any other type, such as an int or bool uniform, throws
            // UnsupportedOperationException out of add.
            switch (t) {
                case GLES20.GL_FLOAT:
                case GLES20.GL_FLOAT_VEC2:
                case GLES20.GL_FLOAT_VEC3:
                case GLES20.GL_FLOAT_VEC4:
                case GLES20.GL_FLOAT_MAT2:
                case GLES20.GL_FLOAT_MAT3:
                case GLES20.GL_FLOAT_MAT4:
                    builder_.addUniform(loc, s, t, name);
                    break;

                case GLES20.GL_SAMPLER_2D:
                case GLES20.GL_SAMPLER_CUBE:
                case GLES11Ext.GL_SAMPLER_EXTERNAL_OES:
                    builder_.addSampler(loc, s, t, name);
                    break;

                default:
                    throw new UnsupportedOperationException("unsupported uniform type: " + t);
            }
        }
    }

    /**
     * Uses the same query pattern as the uniform list, but each attribute is recorded whatever its
     * type.
     */
    private static void addActiveAttribList(int program_, Program.Builder builder_) {
        final int[] length = new int[1];
        final int[] size   = new int[1];
        final int[] type   = new int[1];

        GLES20.glGetProgramiv(program_, GLES20.GL_ACTIVE_ATTRIBUTES, size, 0);
        GLES20.glGetProgramiv(program_, GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH, length, 0);

        final int count   = size[0];
        final int maxLen = length[0];
        final byte[] name_buf = new byte[maxLen];

        int loc = 0;
        for(int i = 0; i < count; ++i) {

            GLES20.glGetActiveAttrib(program_,
                    i,
                    name_buf.length,
                    length, 0,
                    size, 0,
                    type, 0,
                    name_buf, 0);

            final int l = length[0];
            final int s = size[0];
            final int t = type[0];
            final String name = new String(name_buf, 0, l, Charsets.US_ASCII);

            loc = GLES20.glGetAttribLocation(program_, name);

            builder_.addAttrib(loc, s, t, name);
        }
    }

    private static int buildProgram(String vs_,
                                    String fs_)
            throws ShaderException {

        // Both shaders start at zero so the finally block deletes only the ones that were created;
        // if the fragment shader fails to compile, the vertex shader is still deleted.
        int vs = 0, fs = 0;
        try {
            vs = createShader(GLES20.GL_VERTEX_SHADER, vs_);
            fs = createShader(GLES20.GL_FRAGMENT_SHADER, fs_);

            return createProgram(vs, fs);
        } finally {
            // Deleting the shaders after linking is allowed because the linked program keeps what
            // it needs; on success only the program ID has to be kept.
            if(vs != 0) GLES20.glDeleteShader(vs);
            if(fs != 0) GLES20.glDeleteShader(fs);
        }
    }

    private static int createProgram(int vs_,
                                     int fs_)
            throws ShaderException {

        final int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vs_);
        GLES20.glAttachShader(prog, fs_);

        GLES20.glLinkProgram(prog);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);

        if(GLES20.GL_TRUE == linkStatus[0])
            return prog;

        // failed to link the shaders
        final String errInfo = GLES20.glGetProgramInfoLog(prog);
        GLES20.glDeleteProgram(prog);

        // The exception carries the link log and GL_LINK_STATUS; compile failures pass
        // GL_COMPILE_STATUS and the source as well.
        throw new ShaderException(errInfo, GLES20.GL_LINK_STATUS);
    }

    private static int createShader(int shader_type_, String source_)
            throws ShaderException {

        final int shader = GLES20.glCreateShader(shader_type_);
        GLES20.glShaderSource(shader, source_);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        if(GLES20.GL_TRUE == compileStatus[0]) {
            return shader;
        }

        // failed to compile the shader
        final String errInfo = GLES20.glGetShaderInfoLog(shader);
        GLES20.glDeleteShader(shader);

        throw new ShaderException(errInfo, GLES20.GL_COMPILE_STATUS, source_);
    }

    private String readString(Uri uri_)
            throws IOException {

        // The asset path is the URI host joined to its path; host shaders with path /blur.frag
        // gives shaders/blur.frag.
        final String asset = uri_.getHost() + uri_.getPath();

        final InputStream    in = _Assets.open(asset);
        final InputStreamReader reader = new InputStreamReader(in);

        try{
            return CharStreams.toString(reader);
        }
        finally {

            // A failure to close is only logged, so it cannot replace the returned text or an
            // exception thrown while reading.
            try {
                in.close();
            }
            catch (IOException e) {
                Log.e(TAG, "failed to close asset: " + asset, e);
            }
        }
    }
}

/*
 * Applies a skin-smoothing shader that combines three textures: the first dependency's output, the
 * second dependency's output and a palette image chosen by level. realize builds a single drawing
 * pass and a seven-slot texture cache. A palette is read from assets and uploaded the first time
 * its level is used, then reused. A level change notifies the data-changed listener, refresh
 * rebinds the palette sampler to the current level's texture, and draw renders the _GeometryData
 * quad with the pass.
 */
package com.duanqu.qupai.render;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.duanqu.qupai.gl.DrawingPass;
import com.duanqu.qupai.gl.GLES20Util;
import com.duanqu.qupai.gl.Pipeline;
import com.duanqu.qupai.gl.Program;
import com.duanqu.qupai.gl.Texture;
import com.duanqu.qupai.gl.URIProgramSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class BeautifierNode extends Node {
    private static final String TAG   = "BeautifierNode" ;

    public BeautifierNode(AssetManager assets) {
        super(Kind.IO);
        _Assets = assets;
    }

    private AssetManager _Assets;

    /**
     * These are baked into the shader as SKIN_RED and SKIN_BLUE; with Locale.US and %f they become
     * 0.498039 and 0.549020.
     */
    private static final float SKINRED         = 0x7F / 255f;
    private static final float SKINBLUE        = 0x8C / 255f;

    /**
     * Level 1 to 7; it also picks the file beauty_<level>.png and the cache slot level - 1.
     */
    private int                _BeautifierLevel    = 7;
    private DrawingPass        _BeautifierPass;
    private Texture[]          _BeautifierTextures;
    public void setBeautifierLevel(int beautyLevel) {
        // clamp to [1,7]; the texture itself is loaded in findBeautifierTexture
        boolean isRefresh = _BeautifierLevel != beautyLevel;
        if(beautyLevel > 7) {
            _BeautifierLevel = 7;
        } else if(beautyLevel < 1) {
            _BeautifierLevel = 1;
        } else {
            _BeautifierLevel = beautyLevel;
        }
        if (isRefresh && _DataChangedListener != null) {
            _DataChangedListener.onDataChanged(this);
        }
    }

    @Override
    public void realize() {
        super.realize();

        // The cache must exist before createDrawingPass runs, because that method looks up the
        // current level's palette through it.
        _BeautifierTextures = new Texture[7];
        _BeautifierPass = createDrawingPass();
    }

    @Override
    public synchronized void refresh() {
        Texture colorPalette = findBeautifierTexture(_BeautifierLevel);

        int sColorPalette = _BeautifierPass.findSampler("sColorPalette");

        _BeautifierPass.setSamplerData(sColorPalette, colorPalette, TEXTURE_SAMPLER);
    }

    @Override
    public synchronized void draw() {
        _GeometryData.commit();
        _Impl.draw(_BeautifierPass);
    }

    @Override
    public void unrealize() {
        super.unrealize();

        _BeautifierPass = null;
        _BeautifierTextures = null;
    }

    private DrawingPass createDrawingPass() {
        // Only one program is built; a level change swaps the palette texture, not the shader.
        Program.CreateInfo info = new URIProgramSource.Builder()
                .define("SKIN_RED", String.format(Locale.US, "%f", SKINRED))
                .define("SKIN_BLUE", String.format(Locale.US, "%f", SKINBLUE))
                .addVertexShader(Uri.parse("assets://Qupai/GLESv2/Shader/Blit.vsh"))
                .addFragmentShader(Uri.parse("assets://Qupai/GLESv2/Shader/SkinBeautify.fsh"))
                .get();

        Program program;

        try {
            program = _ShaderCache.add(info);
        } catch (Throwable x) {
            Log.e(TAG, "createBeautiferDrawingPass failed");
            // On failure, realize stores null in _BeautifierPass.
            return null;
        }

        Pipeline pipeline = new Pipeline.Builder()
                .setProgram(program)
                .get();
        DrawingPass pass = new DrawingPass.Builder()
                .setPipeline(pipeline)
                .get();

        final int aPosition = pass.findAttrib("aPosition");
        final int aTexCoord0 = pass.findAttrib("aTexCoord0");

        pass.vertexAccessorList[aPosition] = POSITION_ACCESSOR;
        pass.vertexAccessorList[aTexCoord0] = TEX_COORD_ACCESSOR;

        pass.vertexBufferList[aPosition] = _GeometryData.id;
        pass.vertexBufferList[aTexCoord0] = _GeometryData.id;

        int sTexture = pass.findSampler("sTexture");
        pass.setSamplerData(sTexture
                , _RelyNodes.get(0).getRenderTarget().getTexture()
                , TEXTURE_SAMPLER);

        // A second dependency is required: index 1 supplies the texture bound as sGaussianTexture.
        int sGaussianTexture = pass.findSampler("sGaussianTexture");
        pass.setSamplerData(sGaussianTexture
                , _RelyNodes.get(1).getRenderTarget().getTexture()
                ,TEXTURE_SAMPLER);

        Texture colorPalette = findBeautifierTexture(_BeautifierLevel);

        int sColorPalette = pass.findSampler("sColorPalette");

        pass.setSamplerData(sColorPalette, colorPalette, TEXTURE_SAMPLER);

        pass.vertexCount = 4;
        pass.vertexOffset = 0;

        return pass;
    }

    private Texture findBeautifierTexture(int index) {
        // A filled slot is reused until unrealize drops the array. The upload makes GL calls, so
        // the GL context must be current on this thread. If the asset cannot be opened, the
        // IOException is printed, the slot stays null, null is returned and the next call tries
        // again.
        if (_BeautifierTextures[index -1] == null) {
            String name = String.format("Qupai/SkinBeautifier/beauty_%d.png", index);
            InputStream in = null;
            try {
                in = _Assets.open(name);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                Texture texture = new Texture();

                texture.id = GLES20Util.genTexture();
                texture.target = GLES20.GL_TEXTURE_2D;
                GLES20.glBindTexture(texture.target, texture.id);
                GLES20Util.checkGLError();

                // The decoded bitmap is uploaded as mip level 0 in RGBA. Linear filtering and
                // clamp-to-edge are set next, so sampling near the borders does not wrap around.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, GLES20.GL_UNSIGNED_BYTE, 0);
                GLES20Util.checkGLError();

                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20Util.checkGLError();
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20Util.checkGLError();

                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20Util.checkGLError();
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20Util.checkGLError();

                _BeautifierTextures[index -1] = texture;
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // The stream is closed on every path, including after a failed read or a GL error.
                if (in != null ) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return _BeautifierTextures[index -1];
    }
}

/*
 * Draws the camera texture into the node's target with the Blit shaders, applying the texture
 * matrix and an orthographic projection of the crop rectangle. Callers set size, crop, texture and
 * matrix before realize, which builds normal and mirrored geometry and the drawing pass from them.
 * Each draw selects the geometry for the current mirror flag, re-sends the texture matrix and
 * uploads only the selected geometry.
 */
package com.duanqu.qupai.render;

import android.graphics.Rect;
import android.net.Uri;
import android.opengl.Matrix;
import android.util.Log;

import com.duanqu.qupai.gl.ArrayGeometryData;
import com.duanqu.qupai.gl.DrawingPass;
import com.duanqu.qupai.gl.Pipeline;
import com.duanqu.qupai.gl.Program;
import com.duanqu.qupai.gl.Texture;
import com.duanqu.qupai.gl.URIProgramSource;

public class CameraNode extends Node{
    /**
     * Held as given; draw sends its current contents every frame.
     */
    private float[] _TexTransform;
    private Texture _InputTexture;
    private int _PreWidth;
    private int _PreHeight;
    private Rect _Crop;
    private boolean _Mirrored;
    private float[] _PositionTransform;
    /**
     * Same quad as the base geometry with the horizontal texture coordinate swapped, used in draw
     * when mirrored.
     */
    private ArrayGeometryData _GeometryDataMirrored;

    public CameraNode() {
        super(Kind.IO);
    }

    public void setTexTransform(float[] texTransform) {
        _TexTransform = texTransform;
    }

    public void setInputTexture(Texture texture) {
        _InputTexture = texture;
    }

    public void setInputSize(int width, int height, Rect crop) {
        _PreWidth = width;
        _PreHeight = height;
        _Crop = crop;
    }

    /**
     * Takes effect on the next draw without rebuilding the pass.
     */
    public void isMirrored(boolean m) {
        _Mirrored = m;
    }

    @Override
    public void realize() {
        super.realize();
        // Vertices are in preview pixels; the crop projection maps them to clip space, so content
        // outside the crop falls off screen.
        _GeometryData = ArrayGeometryData.wrap(getGeometryDataContent(_PreWidth, _PreHeight, false));
        _GeometryDataMirrored = ArrayGeometryData.wrap(getGeometryDataContent(_PreWidth, _PreHeight, true));
        // Uses the crop from setInputSize, which must have been called first.
        _PositionTransform = orthoM(_Crop);
        _CameraPass = createDrawingPass();
    }

    @Override
    public void refresh() {

    }

    private DrawingPass _CameraPass;
    @Override
    public void draw() {

        // Buffers are repointed every frame because the mirror flag can change between frames.
        int aPosition = _CameraPass.findAttrib("aPosition");
        int aTexCoord0 = _CameraPass.findAttrib("aTexCoord0");
        _CameraPass.vertexBufferList[aPosition] = _Mirrored ? _GeometryDataMirrored.id : _GeometryData.id;
        _CameraPass.vertexBufferList[aTexCoord0] = _Mirrored ? _GeometryDataMirrored.id : _GeometryData.id;
        int uTexTransform = _CameraPass.findUniform("uTexTransform");
        // Re-sent each frame so changes to the matrix array are picked up.
        _CameraPass.setUniformData(uTexTransform, _TexTransform, 0);
        // Only the selected geometry is uploaded.
        if(_Mirrored) {
            _GeometryDataMirrored.commit();
        }else {
            _GeometryData.commit();
        }
        _Impl.draw(_CameraPass);
    }

    @Override
    public void unrealize() {

        super.unrealize();
        _CameraPass = null;
    }

    /**
     * Builds a Blit program with texture transform, vertex transform and sampler enabled; on build
     * failure it logs and returns null.
     */
    private DrawingPass createDrawingPass() {
        final Program.CreateInfo create_info = new URIProgramSource.Builder()
                .define("TEX_TRANSFORM", "1")
                .define("VERT_TRANSFORM", "1")
                .define("SAMPLER", "1")
                .addFragmentShader(Uri.parse("assets://Qupai/GLESv2/Shader/Blit.fsh"))
                .addVertexShader(Uri.parse("assets://Qupai/GLESv2/Shader/Blit.vsh"))
                .get();

        final Program program;
        try {
            program = _ShaderCache.add(create_info);
        } catch(Throwable tr) {
            Log.e("QupaiRenderer", "failed to load filter", tr);
            return null;
        }

        final Pipeline pipeline = new Pipeline.Builder().setProgram(program).get();

        final DrawingPass.Builder pass_builder = new DrawingPass.Builder().setPipeline(pipeline);

        final DrawingPass pass = pass_builder.get();

        final int aPosition = pass.findAttrib("aPosition");
        final int aTexCoord0 = pass.findAttrib("aTexCoord0");
        pass.vertexBufferList[aPosition] = _GeometryData.id;
        pass.vertexBufferList[aTexCoord0] = _GeometryData.id;
        pass.vertexAccessorList[aPosition] = POSITION_ACCESSOR;
        pass.vertexAccessorList[aTexCoord0] = TEX_COORD_ACCESSOR;
        final int uTexTransform = pass.findUniform("uTexTransform");
        // Initial values; draw replaces the texture matrix, while the position transform stays
        // fixed until the next realize.
        pass.setUniformData(uTexTransform, _TexTransform, 0);
        final int uPositionTransform = pass.findUniform("uPositionTransform");
        pass.setUniformData(uPositionTransform, _PositionTransform, 0);

        final int sTexture = pass.findSampler("sTexture");
        // Binds the texture set at realize time; a later setInputTexture does not change this
        // pass.
        pass.setSamplerData(sTexture, _InputTexture, TEXTURE_SAMPLER);

        pass.vertexCount = 4;
        pass.vertexOffset = 0;

        return pass;
    }


    /**
     * Four vertices of four floats: x, y in preview pixels, then s, t. Unmirrored, (0, height)
     * gets (0,0) and (width, 0) gets (1,1); mirrored swaps s between 0 and 1.
     */
    private static float[] getGeometryDataContent(float width, float height, boolean mirror){
        if(!mirror) {
            return new float[]{
                    0, height, 0, 0,
                    width, height, 1, 0,
                    0, 0, 0, 1,
                    width, 0, 1, 1
            };
        }
        return new float[] {
                0, height, 1, 0,
                width, height, 0, 0,
                0, 0, 1, 1,
                width, 0, 0, 1
        };
    }

    /**
     * Left/right come from crop.left/right and bottom/top from crop.bottom/top, so for crop
     * (0,0,640,360) x 0..640 maps to -1..1, y 360 maps to -1 and y 0 to +1.
     */
    private static float[] orthoM(Rect crop) {
        float[] R = new float[16];
        Matrix.orthoM(R, 0, crop.left, crop.right, crop.bottom, crop.top, 1.0f, -1.0f);
        return R;
    }
}

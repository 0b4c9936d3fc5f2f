/*
 * Draws the camera input texture as the first stage of the render graph, mapping a quad sized in
 * input pixels onto clip space through an orthographic matrix built from the crop rectangle.
 * Callers set the input texture, the input size with crop, and the texture transform before
 * realize(). realize() builds the geometry, then the position matrix, then the drawing pass from
 * those values. Each draw() re-sends the current texture transform and submits the pass through
 * the inherited renderer.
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

    public CameraNode() {
        super(Kind.IO);
    }

    /**
     * Only the array reference is kept, and draw() reads this field on every frame, so an array
     * stored here is used from the next draw onward.
     */
    public void setTexTransform(float[] value ){
        this._TexTransform = value;
    }

    public void setInputTexture(Texture texture) {

        this._InputTexture = texture;
    }

    @Override
    public void draw() {

        // The uniform is set again on each frame so it follows whatever array setTexTransform last
        // stored, not only the one present when the pass was built.
        final int tex_transform = this._CameraPass.findUniform("uTexTransform");
        this._CameraPass.setUniformData(tex_transform, this._TexTransform, 0);
        this._GeometryData.commit();
        this._Impl.draw(this._CameraPass);
    }
    private Texture _InputTexture;
    private DrawingPass _CameraPass;
    private float[] _PositionTransform;
    private float[] _TexTransform;

    private int _PreWidth;
    private int _PreHeight;
    private Rect _Crop;


    /**
     * Builds a blit pass with both the texture and the vertex transform enabled, and returns null
     * after logging when the shader cache cannot build the program. It reads _GeometryData,
     * _TexTransform, _PositionTransform and _InputTexture, so realize() must set those first.
     */
    private DrawingPass createDrawingPass() {
        final Program.CreateInfo create_info = new URIProgramSource.Builder()
                .define("TEX_TRANSFORM", "1")
                .define("VERT_TRANSFORM", "1")
                .define("SAMPLER", "1")
                .addFragmentShader(Uri.parse(SHADER_BASE_URL + "Blit.fsh"))
                .addVertexShader(Uri.parse(SHADER_BASE_URL + "Blit.vsh"))
                .get();


        final Program program;

        try {
            program = this._ShaderCache.add(create_info);

        } catch (Throwable tr) {
            Log.e("QupaiRenderer", "failed to load filter", tr);
            return null;
        }

        final Pipeline pipeline = new Pipeline.Builder().setProgram(program)
                .get();
        final DrawingPass.Builder builder = new DrawingPass.Builder()
                .setPipeline(pipeline);


        final DrawingPass pass = builder.get();

        final int position = pass.findAttrib("aPosition");
        final int tex_coord = pass.findAttrib("aTexCoord0");

        // Both attributes read the same interleaved buffer: 4 floats per vertex, with the position
        // at byte 0 and the texture coordinate at byte 8.
        pass.vertexAccessorList[position] = POSITION_ACCESSOR;
        pass.vertexAccessorList[tex_coord] = TEX_COORD_ACCESSOR;

        pass.vertexBufferList[position] = this._GeometryData.id;
        pass.vertexBufferList[tex_coord] = this._GeometryData.id;

        final int tex_transform = pass.findUniform("uTexTransform");
        pass.setUniformData(tex_transform, this._TexTransform, 0);

        final int position_transform = pass.findUniform("uPositionTransform");

        pass.setUniformData(position_transform, this._PositionTransform, 0);

        final int sampler = pass.findSampler("sTexture");

        pass.setSamplerData(sampler, this._InputTexture, TEXTURE_SAMPLER);

        pass.vertexCount = 4;

        pass.vertexOffset = 0;

        return pass;

    }
    public void setInputSize(int width, int height, Rect crop){

        this._PreWidth = width;
        this._PreHeight = height;
        this._Crop = crop;
    }
    @Override
    public void realize() {
        super.realize();

        // Replaces the quad that super.realize() wrapped with one sized in input pixels. A null
        // crop makes orthoM below throw, so setInputSize must have been given a Rect.
        this._GeometryData = ArrayGeometryData.wrap(getGeometryDataContent(this._PreWidth, this._PreHeight));

        this._PositionTransform=orthoM(this._Crop);


        this._CameraPass=createDrawingPass();
    }
    @Override
    public void refresh() {

    }

    @Override
    public void unrealize() {
        super.unrealize();
        this._CameraPass = null;
    }



    /**
     * Four interleaved vertices (x, y, u, v) cover 0..width by 0..height. For 720x1280 the corners
     * are (0,1280)->(0,0), (720,1280)->(1,0), (0,0)->(0,1) and (720,0)->(1,1), so the larger y
     * maps to v = 0.
     */
    private static float[] getGeometryDataContent(final float width,final float height){

        return new float[]{

                0, height,
                0, 0,

                width, height,
                1, 0,

                0, 0,
                0, 1,

                width, 0,
                1, 1,
        };

    }
    /**
     * Passes rect.bottom as the bottom plane and rect.top as the top plane. For a crop of
     * (0,0,720,1280), x 0..720 maps to -1..1, y 1280 maps to -1 and y 0 maps to +1, which turns
     * Android's downward y axis into clip space.
     */
    private static float[] orthoM(final Rect value){
        final float[] result = new float[16];

        Matrix.orthoM(result,0,
                value.left , value.right,
                value.bottom,value.top,
                1, -1);

        return result;
    }
}

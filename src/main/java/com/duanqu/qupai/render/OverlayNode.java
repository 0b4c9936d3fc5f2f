/*
 * Blends frames from an OverlayTextureProvider over the output by drawing a textured clip-space
 * quad, and draws only while the provider is playing. realize() hands this node to the provider,
 * starts it, and builds the blit pass against the provider's texture. When a frame arrives,
 * onFrameAvailable has the provider write into the transform array that the pass uses as
 * uTexTransform. A _Realized flag makes repeated realize() calls do nothing until unrealize() or
 * stop() clears it.
 */
package com.duanqu.qupai.render;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;

import com.duanqu.qupai.gl.DrawingPass;
import com.duanqu.qupai.gl.Pipeline;
import com.duanqu.qupai.gl.Program;
import com.duanqu.qupai.gl.RendererImpl;
import com.duanqu.qupai.gl.URIProgramSource;

public class OverlayNode extends Node  implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "OverlayNode";

    public void setDataSource(final String path) {
        this._TextureProvider.setDataSource(path);
    }


    public void release() {

        this._TextureProvider.unrealize();
        this._TextureProvider.release();
    }

    public OverlayNode(final AssetManager assets) {
        super(Kind.BLEND);
        this._TextureProvider = new OverlayTextureProvider(assets);


    }

    /**
     * There is no offscreen target: this node draws into whichever target is bound when draw()
     * runs.
     */
    @Override
    public RenderTarget getRenderTarget() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void draw() {
        // Skips drawing entirely while the provider is not playing, so nothing is blended on that
        // frame.
        if (this._TextureProvider.isPlaying()) {
            this._GeometryData.commit();
            this._Renderer.draw(this._BlitPass);
        }
    }


    private boolean _Realized = false;

    /**
     * The guard makes a second call a no-op, so the provider is not realized or started twice.
     */
    public void realize() {
        if (this._Realized)
            return;
        this._Realized = true;
        super.realize();

        Log.v("QupaiRenderer", "GL_VERSION: " + GLES20.glGetString(GLES20.GL_VERSION));
        // The provider receives this node, which implements OnFrameAvailableListener, before
        // start(). The pass is built last because it needs the provider's texture and the geometry
        // from super.realize().
        this._TextureProvider.realize(this);

        this._TextureProvider.start();

        this._BlitPass = this.createDrawingPass();
    }

    /**
     * Clears the flag so a later realize() runs fully again; the geometry and the pass dropped
     * here are rebuilt there.
     */
    public void unrealize() {

        this._Realized = false;
        this._TextureProvider.stop();
        this._GeometryData = null;
        this._BlitPass = null;
    }

    public void start() {
        this._TextureProvider.start();
    }

    public void stop() {
        this._TextureProvider.stop();
        this._Realized = false;
    }


    private final RendererImpl _Renderer = new RendererImpl();

    private final float[] _SurfaceTextureTransform = new float[16];

    private DrawingPass _BlitPass;
    private final OverlayTextureProvider _TextureProvider;

    /**
     * Any Throwable from update is caught and dropped, so this listener call always returns
     * normally.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        final OverlayTextureProvider overlay_provider = this._TextureProvider;
        try {
            overlay_provider.update(this._SurfaceTextureTransform);
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike the camera pass, VERT_TRANSFORM is not defined, so the default clip-space quad is
     * drawn without a position matrix. Returns null after logging if the program cannot be built.
     */
    private DrawingPass createDrawingPass() {

        final String fs_url = SHADER_BASE_URL + "Blit.fsh";
        final String vs_url = SHADER_BASE_URL + "Blit.vsh";
        final Program.CreateInfo create_info = new URIProgramSource.Builder()
                .define("TEX_TRANSFORM", "1")
                .define("SAMPLER", "1")
                .addFragmentShader(Uri.parse(fs_url))
                .addVertexShader(Uri.parse(vs_url))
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

        pass.vertexAccessorList[position] = POSITION_ACCESSOR;
        pass.vertexAccessorList[tex_coord] = TEX_COORD_ACCESSOR;

        pass.vertexBufferList[position] = this._GeometryData.id;
        pass.vertexBufferList[tex_coord] = this._GeometryData.id;

        final int tex_transform = pass.findUniform("uTexTransform");
        // This is the same array that onFrameAvailable hands to the provider's update.
        pass.setUniformData(tex_transform, this._SurfaceTextureTransform, 0);

        final int sampler = pass.findSampler("sTexture");

        pass.setSamplerData(sampler, this._TextureProvider.getTexture(), TEXTURE_SAMPLER);

        pass.vertexCount = 4;

        pass.vertexOffset = 0;

        return pass;

    }
}

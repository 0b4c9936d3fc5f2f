/*
 * Renders a camera frame either straight to the output or through a skin-smoothing chain. With
 * beauty on, draw copies the input texture into a crop-sized offscreen texture, runs two Gaussian
 * passes through two more offscreen textures, then blends the copy, the blurred result and a
 * lookup image chosen by progress into the render output. realize sizes its textures from the crop
 * and compiles the camera shader for the current input target, so setInputSize and
 * setInputTextureTarget must come first to take effect there. Smoothing images and blur programs
 * are created on first use and cached per level.
 */
package com.duanqu.qupai.render;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.duanqu.qupai.gl.BeautySkinning;
import com.duanqu.qupai.gl.GlFilter;
import com.duanqu.qupai.gl.GlFrameBuffer;
import com.duanqu.qupai.gl.GlProgram;
import com.duanqu.qupai.gl.GlTexture;
import com.duanqu.qupai.gl.Texture;

import java.io.IOException;
import java.io.InputStream;

/**
 * @brief 美颜滤镜
 */
public class BeautyRenderer implements Renderer {

    private static final String TAG = "BeautyRenderer";
    private AssetManager _AssetManager;
    /**
     * Offscreen targets, each wrapping the texture with the same suffix; all three are sized to
     * the crop, not the full preview.
     */
    private GlFrameBuffer _CameraFrameBuffer, _GaussFrameBuffer1, _GaussFrameBuffer2;
    private GlTexture _CameraTexture, _GaussTexture1, _GaussTexture2, _SmoothTexture;
    private GlProgram _CameraProgram, _GaussProgram, _SmoothProgram;
    /**
     * Stored as given, not copied, and passed unchanged to the first pass of each frame.
     */
    private float[] _TextureTransform;
    /**
     * Shared by the generated blur shaders and the per-pass sample step sqrt(sigma)/size, about
     * 0.0022 for a 640-wide crop.
     */
    private final float _Sigma = 2.0F;

    public BeautyRenderer(AssetManager assetManager){
        _AssetManager = assetManager;
    }

    @Override
    public void realize() {
        // Sizes come from _Crop, which is 640x360 until setInputSize replaces it.
        _CameraTexture = new GlTexture(GLES20.GL_TEXTURE_2D, _Crop.width(), _Crop.height());
        _CameraFrameBuffer = new GlFrameBuffer(_CameraTexture.getID());
        _GaussTexture1 = new GlTexture(GLES20.GL_TEXTURE_2D, _Crop.width(), _Crop.height());
        _GaussFrameBuffer1 = new GlFrameBuffer(_GaussTexture1.getID());
        _GaussTexture2 = new GlTexture(GLES20.GL_TEXTURE_2D, _Crop.width(), _Crop.height());
        _GaussFrameBuffer2 = new GlFrameBuffer(_GaussTexture2.getID());
        // Built for the target set at this moment; a later setInputTextureTarget call does not
        // rebuild this program.
        _CameraProgram = new GlProgram(GlFilter.getStandardVertShader(), GlFilter.getStandardFragShader(_InputTextureTarget));
        _SmoothProgram = new GlProgram(GlFilter.getBeautySkinningVertShader(), GlFilter.getBeautySkinningFragShader());
        // Cached choices are cleared and both caches emptied, so the next beauty frame reloads the
        // image and recompiles the program it needs.
        _SmoothTexture = null;
        _GaussProgram = null;
        releaseSmoothTexture();
        releaseGaussProgram();
    }

    @Override
    public void unrealize() {
        // Drops references to the offscreen objects and programs; the cached smoothing textures
        // and blur programs are released explicitly through their helpers.
        _CameraTexture = null;
        releaseSmoothTexture();
        _GaussTexture1 = null;
        _GaussFrameBuffer1 = null;
        _GaussTexture2 = null;
        _GaussFrameBuffer2 = null;
        _CameraProgram = null;
        releaseGaussProgram();
        _SmoothProgram = null;
        _SmoothTexture = null;
        _GaussProgram = null;
    }

    @Override
    public void setInputTransform(float[] mat4) {
        _TextureTransform = mat4;
    }

    /**
     * Defaults used until setInputSize is called.
     */
    private int _PreviewWidth = 640;
    private int _PreviewHeight = 360;
    private Rect _Crop = new Rect(0, 0, 640, 360);

    @Override
    public void setInputSize(int width, int height, Rect rect) {
        _PreviewWidth = width;
        _PreviewHeight = height;
        // Offscreen targets are rebuilt only when the crop size changes; a crop of the same size
        // at a new position, such as (100,0,740,360) after (0,0,640,360), keeps the textures and
        // only updates _Crop below.
        if(_Crop == null || _Crop.width() != rect.width() || _Crop.height() != rect.height()) {
            _Crop = rect;
            // Each old object is released before its replacement is created; the null checks let
            // this run when nothing was allocated yet.
            if(_CameraTexture != null) {
                _CameraTexture.release();
            }
            _CameraTexture = new GlTexture(GLES20.GL_TEXTURE_2D, _Crop.width(), _Crop.height());
            if(_CameraFrameBuffer != null) {
                _CameraFrameBuffer.release();
            }
            _CameraFrameBuffer = new GlFrameBuffer(_CameraTexture.getID());
            if(_GaussTexture1 != null) {
                _GaussTexture1.release();
            }
            _GaussTexture1 = new GlTexture(GLES20.GL_TEXTURE_2D, _Crop.width(), _Crop.height());
            if(_GaussFrameBuffer1 != null) {
                _GaussFrameBuffer1.release();
            }
            _GaussFrameBuffer1 = new GlFrameBuffer(_GaussTexture1.getID());
            if(_GaussTexture2 != null) {
                _GaussTexture2.release();
            }
            _GaussTexture2 = new GlTexture(GLES20.GL_TEXTURE_2D, _Crop.width(), _Crop.height());
            if(_GaussFrameBuffer2 != null) {
                _GaussFrameBuffer2.release();
            }
            _GaussFrameBuffer2 = new GlFrameBuffer(_GaussTexture2.getID());
        }
        // Stored on every call so the scale-translation used in draw follows the crop's current
        // position.
        _Crop = rect;
    }

    private Texture _InputTexture;
    @Override
    public void setInputTexture(Texture texture) {
        _InputTexture = texture;
    }

    @Override
    public void isMirrored(boolean b) {
    }

    /**
     * Defaults to the external camera texture target.
     */
    private int _InputTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    public void setInputTextureTarget(int target){
        _InputTextureTarget = target;
    }

    Renderer.RenderOutput _RenderOutput;

    @Override
    public void setRenderOutput(RenderOutput renderOutput) {
        _RenderOutput = renderOutput;
    }

    @Override
    public void draw() {

        // Beauty path: three offscreen passes, then one pass into the output.
        if(_BeautyOn) {
            // Looked up every frame, so a progress change takes effect on the next draw.
            updateTextureByProgress(_Progress);
            beginFrame(_CameraFrameBuffer.getID(), _Crop.width(), _Crop.height());
            // Draws the input, limited to the crop by its scale-translation, into _CameraTexture.
            BeautySkinning.drawFirstCameraTexture(_CameraProgram, _InputTextureTarget, _InputTexture.id, GlProgram.getVertexArray
                    (_PreviewWidth, _PreviewHeight), GlProgram.mTextureCoord, _TextureTransform, GlProgram.getScaleTranslation(_Crop));
            // The first blur reads the camera copy into _GaussTexture1 and the second reads that
            // into _GaussTexture2, both with the same step values and the program picked by
            // progress.
            BeautySkinning.drawSecondGaussTexture(_GaussProgram, _GaussFrameBuffer1.getID(), _CameraTexture.getID(), GlProgram.mVertexLocation,
                    GlProgram.mTextureCoord, (float)Math.sqrt(_Sigma) / _Crop.width(), (float)Math.sqrt(_Sigma) / _Crop.height(), _Crop.width(),
                    _Crop.height());
            BeautySkinning.drawSecondGaussTexture(_GaussProgram, _GaussFrameBuffer2.getID(), _GaussTexture1.getID(), GlProgram.mVertexLocation,
                    GlProgram.mTextureCoord, (float)Math.sqrt(_Sigma) / _Crop.width(), (float)Math.sqrt(_Sigma) / _Crop.height(), _Crop.width(),
                    _Crop.height());
            _RenderOutput.beginFrame();
            // Combines the unblurred copy, the blurred result and the smoothing image into the
            // render output.
            BeautySkinning.drawThirdSmoothLevelTexture(_SmoothProgram, _CameraTexture.getID(), _GaussTexture2.getID(), _SmoothTexture.getID(),
                    GlProgram.mVertexLocation, GlProgram.mTextureCoord);
            _RenderOutput.endFrame();
        }else {
            // Only the current choices are forgotten; the caches keep their entries for when
            // beauty is turned back on.
            _SmoothTexture = null;
            _GaussProgram = null;
            _RenderOutput.beginFrame();
            BeautySkinning.drawFirstCameraTexture(_CameraProgram, _InputTextureTarget, _InputTexture.id, GlProgram.getVertexArray
                    (_PreviewWidth, _PreviewHeight), GlProgram.mTextureCoord, _TextureTransform, GlProgram.getScaleTranslation(_Crop));
            _RenderOutput.endFrame();
        }
    }

    private boolean _BeautyOn = false;
    /**
     * Written under the object lock and read by draw on the next frame.
     */
    public void setBeautyOn(boolean on){
        synchronized (this) {
            _BeautyOn = on;
        }
    }

    /**
     * Binds the framebuffer, clears it to transparent black and sets the viewport; callers pass
     * the crop size, which matches the attached textures.
     */
    private void beginFrame(int framebuffer, int width, int height) {

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Default progress, mapped by BeautySkinTool to a smoothing level and a blur radius.
     */
    private int _Progress = 80;
    public void updateProgress(int progress){
        synchronized (this) {
            _Progress = progress;
        }
    }

    private void updateTextureByProgress(int progress){

        // The level indexes a 7-slot cache and the radius a 4-slot cache, so results must stay
        // within 1..7 and 1..4.
        int smoothLevel = BeautySkinTool.getBeautyLevel(progress);
        _SmoothTexture = findSmoothTexture(smoothLevel);
        int blurRadius = BeautySkinTool.getBeautyRadius(progress);
        _GaussProgram = findGaussProgram(blurRadius);
    }

    private GlTexture[] _SmoothList = new GlTexture[7];
    /**
     * Loads beauty_<level>.png from assets on first request and caches the texture; if opening
     * fails, the stack trace is printed, the slot stays null and null is returned.
     */
    private GlTexture findSmoothTexture(int smoothLevel){
        if(_SmoothList[smoothLevel - 1] == null){
            String beautyName = String.format("Qupai/SkinBeautifier/beauty_%d.png", smoothLevel);
            try {
                InputStream is = _AssetManager.open(beautyName);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                _SmoothList[smoothLevel - 1] = new GlTexture(bitmap);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return _SmoothList[smoothLevel - 1];
    }

    private void releaseSmoothTexture(){
        // Releases and clears each loaded slot so a later lookup reloads it.
        for(int i = 0; i < 7; i++){
            if(_SmoothList[i] != null){
                _SmoothList[i].release();
                _SmoothList[i] = null;
            }
        }
    }

    private GlProgram[] _GaussProgramList = new GlProgram[4];

    /**
     * Compiles a blur program for the radius and _Sigma on first request and reuses it afterwards.
     */
    private GlProgram findGaussProgram(int blurRadius){

        if(_GaussProgramList[blurRadius - 1] == null){
            _GaussProgramList[blurRadius - 1] = new GlProgram(GlFilter.getVertexShaderForOptimizedBlurOfRadius(blurRadius, _Sigma),
                    GlFilter.getFragmentShaderForOptimizedBlurOfRadius(blurRadius, _Sigma));
        }
        return _GaussProgramList[blurRadius - 1];
    }

    private void releaseGaussProgram(){
        for(int i = 0; i < 4; i++){
            if(_GaussProgramList[i] != null){
                _GaussProgramList[i].release();
                _GaussProgramList[i] = null;
            }
        }
    }
}

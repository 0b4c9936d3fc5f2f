/*
 * Renders camera frames to a RenderOutput, optionally through a skin-smoothing chain. With beauty
 * on, draw copies the cropped input into an offscreen texture and blurs it twice into two more
 * offscreen textures. It then combines the copy, the twice-blurred image and a level image on the
 * output. With beauty off, the input goes straight to the output. The progress value picks both
 * the level image and the blur program; each is loaded lazily and cached by value minus one.
 */
package com.duanqu.qupai.render;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.duanqu.qupai.beautyskin.BeautySkinTool;
import com.duanqu.qupai.beautyskin.gl.GlFilter;
import com.duanqu.qupai.beautyskin.gl.GlFrameBuffer;
import com.duanqu.qupai.beautyskin.gl.GlProgram;
import com.duanqu.qupai.beautyskin.gl.GlTexture;
import com.duanqu.qupai.gl.BeautySkinning;
import com.duanqu.qupai.gl.Texture;

import java.io.IOException;
import java.io.InputStream;

public class BeautyRenderer implements Renderer {
    private static final String TAG   = "BeautyRenderer" ;

    public BeautyRenderer(AssetManager assetManager) {
        _AssetManager = assetManager;
    }

    private AssetManager _AssetManager;

    @Override
    public void realize() {
        // Offscreen targets take the crop size, not the preview size; until setInputSize runs,
        // that is the default 640 x 360 crop.
        _CameraTexture            = new GlTexture(GLES20.GL_TEXTURE_2D,_Crop.width(),_Crop.height());
        _CameraFrameBuffer         = new GlFrameBuffer(_CameraTexture.getID());
        _GaussTexture1             = new GlTexture(GLES20.GL_TEXTURE_2D,_Crop.width(),_Crop.height());
        _GaussFrameBuffer1         = new GlFrameBuffer(_GaussTexture1.getID());
        _GaussTexture2             = new GlTexture(GLES20.GL_TEXTURE_2D,_Crop.width(),_Crop.height());
        _GaussFrameBuffer2         = new GlFrameBuffer(_GaussTexture2.getID());
        // The input target is read here, so setInputTextureTarget must be called before realize to
        // affect the camera program.
        _CameraProgram              = new GlProgram(GlFilter.getStandardVertShader(),GlFilter.getStandardFragShader(_InputTextureTarget));
        _SmoothProgram             = new GlProgram(GlFilter.getBeautySkinningVertShader(),GlFilter.getBeautySkinningFragShader());
        _SmoothTexture = null;

        _GaussProgram = null;

        // Empties both caches, so level images and blur programs are rebuilt after this realize
        // rather than reused from an earlier one.
        releaseSmoothTexture();
        releaseGaussProgram();
    }

    @Override
    public void unrealize() {
        _CameraTexture = null;
        // The cached level images and blur programs are released here; the other fields are only
        // set to null.
        releaseSmoothTexture();
        _GaussTexture1 = null;
        _GaussFrameBuffer1 = null;
        _GaussTexture2 = null;
        _GaussFrameBuffer2 = null;
        _CameraProgram = null;
        releaseGaussProgram();
        _SmoothProgram= null;
        _SmoothTexture = null;

        _GaussProgram = null;
    }

    private GlProgram _CameraProgram,_SmoothProgram,_GaussProgram;
    private GlTexture _CameraTexture,_SmoothTexture,_GaussTexture1, _GaussTexture2;
    private GlFrameBuffer _CameraFrameBuffer,_GaussFrameBuffer1,_GaussFrameBuffer2;
    private float[] _TextureTransform;

    @Override
    public void setInputTransform(float[] textureTransform) {
        this._TextureTransform = textureTransform;
    }

    /**
     * The preview size builds the vertex array for the input draw; the crop sets the target size
     * and the scale-translation.
     */
    private int _PreviewWidth = 640 ,_PreviewHeight = 360;
    private Rect _Crop = new Rect(0, 0, 640, 360);

    @Override
    public void setInputSize(int width, int height, Rect crop) {
        this._PreviewWidth = width;
        this._PreviewHeight = height;
        // Targets are rebuilt only when the crop width or height changes; a crop of the same size
        // at a new position just takes the new Rect. This runs GL calls, so it needs the render
        // thread.
        boolean resized = _Crop == null
                || _Crop.width() != crop.width()
                || _Crop.height() != crop.height();
        this._Crop = crop;
        if (resized) {
            if (null != _CameraTexture) {
                _CameraTexture.release();
            }
            _CameraTexture            = new GlTexture(GLES20.GL_TEXTURE_2D,_Crop.width(),_Crop.height());
            if (null != _CameraFrameBuffer) {
                _CameraFrameBuffer.release();
            }
            _CameraFrameBuffer         = new GlFrameBuffer(_CameraTexture.getID());
            if (null != _GaussTexture1) {
                _GaussTexture1.release();
            }
            _GaussTexture1             = new GlTexture(GLES20.GL_TEXTURE_2D,_Crop.width(),_Crop.height());
            if (null != _GaussFrameBuffer1) {
                _GaussFrameBuffer1.release();
            }
            _GaussFrameBuffer1         = new GlFrameBuffer(_GaussTexture1.getID());
            if (null != _GaussTexture2) {
                _GaussTexture2.release();
            }
            _GaussTexture2             = new GlTexture(GLES20.GL_TEXTURE_2D,_Crop.width(),_Crop.height());
            if (null != _GaussFrameBuffer2) {
                _GaussFrameBuffer2.release();
            }
            _GaussFrameBuffer2         = new GlFrameBuffer(_GaussTexture2.getID());
        }
    }

    private Texture _InputTexture;

    @Override
    public void setInputTexture(Texture texture) {
        _InputTexture = texture;
    }

    /**
     * Read by realize when it builds the camera program, and passed to each input draw.
     */
    private int _InputTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    public void setInputTextureTarget(int inputTextureTarget) {
        _InputTextureTarget = inputTextureTarget;
    }

    RenderOutput _RenderOutput;

    @Override
    public void setRenderOutput(RenderOutput renderOutput) {
        _RenderOutput = renderOutput;
    }

    @Override
    public void draw() {
        // _InputTexture and _RenderOutput must be set before draw. In this branch, the level image
        // and the blur program are refreshed every frame from _Progress.
        if(_BeautyOn) {
            // 根据Progress加载美白图片，拿到Texture
            updateTextureByProgress(_Progress);
            //拿到相机图像data 画在CameraFrameBuffer
            beginFrame(_CameraFrameBuffer.getID(),_Crop.width(),_Crop.height());
            // The two blur calls that follow use a step of sqrt(SIGMA) divided by the crop size:
            // sqrt(2) ≈ 1.414, so a 640 x 360 crop gives 0.00221 and 0.00393. Each blur reads the
            // previous texture and writes into a different one, because sampling a texture while
            // rendering into it is undefined in GL.
            BeautySkinning.drawFirstCameraTexture(_CameraProgram,_InputTextureTarget, _InputTexture.id,
                    GlProgram.getVertexArray(_PreviewWidth,_PreviewHeight), GlProgram.mTextureCoord,_TextureTransform,
                    GlProgram.getScaleTranslation(_Crop));
            //以GaussFrameBuffer1为FrameBuffer_ID，拿到模糊纹理
            BeautySkinning.drawSecondGaussTexture(_GaussProgram,_GaussFrameBuffer1.getID(),_CameraTexture.getID(),GlProgram.mVertexLocation,
                    GlProgram.mTextureCoord,
                    (float) Math.sqrt(SIGMA) / _Crop.width(),(float) Math.sqrt(SIGMA) /_Crop.height(),
                    _Crop.width(),_Crop.height());
            //以GaussFrameBuffer2为FrameBuffer_ID，再次模糊
            BeautySkinning.drawSecondGaussTexture(_GaussProgram,_GaussFrameBuffer2.getID(),_GaussTexture1.getID(),  GlProgram.mVertexLocation,
                    GlProgram.mTextureCoord,
                    (float) Math.sqrt(SIGMA) / _Crop.width(),(float) Math.sqrt(SIGMA) /_Crop.height(),
                    _Crop.width(),_Crop.height());
            //最后根据_SmoothTexture对各纹理进行重新着色
            _RenderOutput.beginFrame();
            // The output frame opens just before this call and closes right after it, so only this
            // combined draw reaches the output.
            BeautySkinning.drawThirdSmoothLevelTexture(_SmoothProgram, _CameraTexture.getID(),
                    _GaussTexture2.getID(),_SmoothTexture.getID(),
                    GlProgram.mVertexLocation,
                    GlProgram.mTextureCoord);
            _RenderOutput.endFrame();
        } else {
            // Only the references are cleared; the objects stay cached in _SmoothList and
            // _GaussProgramList and are reused when beauty turns back on.
            _SmoothTexture = null;
            _GaussProgram = null;

            _RenderOutput.beginFrame();
            // Uses the same crop scale-translation as the offscreen copy in the beauty branch.
            BeautySkinning.drawFirstCameraTexture(_CameraProgram, _InputTextureTarget, _InputTexture.id, GlProgram.getVertexArray(_PreviewWidth, _PreviewHeight), GlProgram.mTextureCoord, _TextureTransform,
                    GlProgram.getScaleTranslation(_Crop));
            _RenderOutput.endFrame();
        }
    }

    /**
     * Off by default, so draw takes the direct path until setBeautyOn(true) is called.
     */
    private boolean _BeautyOn = false;

    public void setBeautyOn(boolean on) {
        synchronized(this) {
            _BeautyOn = on;
        }
    }

    /**
     * Clears the target to transparent black and sets the viewport to the target size, so each
     * offscreen pass fills the whole texture.
     */
    private void beginFrame(int fb, int outWidth, int outHeight) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
        GLES20.glClearColor(0f, 0f, 0f, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, outWidth, outHeight);
    }

    /**
     * Default 80; BeautySkinTool maps it to both the level and the blur radius.
     */
    private int _Progress = 80;

    public void updateProgress(int progress) {
        synchronized(this) {
            _Progress = progress;
        }
    }

    private void updateTextureByProgress(int progress) {
        //range [1,7]
        int beautyLevel = BeautySkinTool.getBeautyLevel(progress);
        _SmoothTexture = findSmoothTexture(beautyLevel);

        //range [1,4]
        int blurRadius = BeautySkinTool.getBeautyRadius(progress);
        _GaussProgram = findGaussProgram(blurRadius);
    }

    private GlTexture[] _SmoothList = new GlTexture[7];

    /**
     * The index runs from 1 to 7 and picks the same beauty_<index>.png assets that BeautifierNode
     * uses. On IOException, the slot stays null and the next call tries again.
     */
    private GlTexture findSmoothTexture(int index) {

        if (_SmoothList[index -1] == null) {
            String name = String.format("Qupai/SkinBeautifier/beauty_%d.png", index);
            InputStream in = null;
            try {
                in = _AssetManager.open(name);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                _SmoothList[index -1] = new GlTexture(bitmap);

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return _SmoothList[index -1];
    }

    private void releaseSmoothTexture() {
        for (int i = 0 ;i < _SmoothList.length ;i++) {
            if (_SmoothList[i] != null) {
                _SmoothList[i].release();
                _SmoothList[i] = null;
            }
        }
    }

    private final float SIGMA = 2.0f;

    private GlProgram[] _GaussProgramList = new GlProgram[4];

    /**
     * Compiles a program for each radius from 1 to 4 on its first request and keeps it until
     * releaseGaussProgram, so a radius change between frames only switches cached programs.
     */
    private GlProgram findGaussProgram(int blurRadius) {
        if (_GaussProgramList[blurRadius -1] == null) {
            _GaussProgramList[blurRadius -1] = new GlProgram(GlFilter.getVertexShaderForOptimizedBlurOfRadius(blurRadius, SIGMA),
                    GlFilter.getFragmentShaderForOptimizedBlurOfRadius(blurRadius, SIGMA));
        }
        return _GaussProgramList[blurRadius -1];
    }

    private void releaseGaussProgram() {
        for (int i = 0 ;i < _GaussProgramList.length ;i++) {
            if (_GaussProgramList[i] != null) {
                _GaussProgramList[i].release();
                _GaussProgramList[i] = null;
            }
        }
    }
}

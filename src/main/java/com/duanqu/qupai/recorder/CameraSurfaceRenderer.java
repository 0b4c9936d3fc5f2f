/*
 * Draws the camera preview into a GLSurfaceView from an external OES texture that a SurfaceTexture
 * fills. onSurfaceCreated builds the textures, framebuffers and three shader programs and then
 * hands the SurfaceTexture to the sink. Each onFrameAvailable queues updateTexImage onto the GL
 * thread, and onDrawFrame renders. With beauty skin on, four passes run: camera into an offscreen
 * buffer, two blur passes into two more buffers, then a pass that combines the original, the blur
 * and a level bitmap onto the screen. With it off, one pass draws the camera straight to the
 * screen.
 */
package com.duanqu.qupai.recorder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.duanqu.qupai.android.camera.SurfaceTextureCameraSink;
import com.duanqu.qupai.beautyskin.BeautySkinTool;
import com.duanqu.qupai.beautyskin.gl.BeautySkinning;
import com.duanqu.qupai.beautyskin.gl.GlFilter;
import com.duanqu.qupai.beautyskin.gl.GlFrameBuffer;
import com.duanqu.qupai.beautyskin.gl.GlProgram;
import com.duanqu.qupai.beautyskin.gl.GlTexture;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraSurfaceRenderer
        implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String     TAG = "CameraSurfaceRenderer";

    private SurfaceTextureCameraSink mSink;

    /**
     * Passed to BeautySkinTool to pick both the smoothing level and the blur radius.
     */
    private int                     mIncomingAspectRatio;

    /**
     * Preview size and crop use these defaults until setConfiguration supplies real values.
     */
    private int mPreviewWidth = 480;
    private int mPreviewHeight = 640;
    private Rect mPreviewDisplayCrop = new Rect(0, 0, 480, 480);

    private SurfaceTexture          mSurfaceTexture;
    private BeautySkinning          mBeautySkinning;

    private GLSurfaceView           mSurfaceView;
    private Bitmap[]                mBeautySkinLevel;

    private float                   mSigma = 2.0f;
    /**
     * Starts at 0, and the bitmap index mLevel-1 is clamped to 0, so level 0 uses the first
     * bitmap. mBlurRadius is also 0 until the first level change, so the initial blur program is
     * built with radius 0.
     */
    private int                     mLevel;
    private int                     mBlurRadius;
    /**
     * Refilled from the SurfaceTexture on every frame and passed to the first pass to map texture
     * coordinates.
     */
    final private float[]           mSTMatrix = new float[16];

    private Resources               mResources;
    
    private Boolean                 isBeautySkin = false;
    
    private GlProgram               mFirstCameraProgram;
    private GlProgram               mSecondGaussProgram;
    private GlProgram               mThirdSmoothLevelProgram;
    
    
    private GlFrameBuffer           mFirstCameraFrameBuffer;
    private GlFrameBuffer           mSecondGaussFrameBuffer1, mSecondGaussFrameBuffer2;
    
    private GlTexture               mOriginalTexture;
    private GlTexture               mFristCameraTexture;
    private GlTexture               mSecondGaussTexture1, mSecondGaussTexture2;
    private GlTexture               mThirdSmoothLevelTexture;

    public CameraSurfaceRenderer(
            GLSurfaceView surfaceview,
            SurfaceTextureCameraSink sink) {

        mResources = surfaceview.getResources();
        mSurfaceView = surfaceview;
        mSink = sink;
    }

    public void setAspectRatio(int ratio) {
        mIncomingAspectRatio = ratio;
    }

    public void setIsBeautySkin(Boolean isBS) {
        isBeautySkin = isBS;
    }
    
    public void setConfiguration(
            int width,
            int height,
            int previewRotation,
            Rect previewDisplayCrop) {

        // A crop with zero width or height is ignored, and the previous crop stays.
        if (previewDisplayCrop.left != previewDisplayCrop.right &&
                previewDisplayCrop.bottom != previewDisplayCrop.top) {

            mPreviewDisplayCrop = previewDisplayCrop;
        }

        // At 90 or 270 degrees, the camera's width and height swap: 640x480 becomes a preview 480
        // wide and 640 high. A zero in either value keeps the previous one.
        if (previewRotation == 90 ||
                previewRotation == 270) {

            mPreviewWidth = height == 0 ? mPreviewWidth : height;
            mPreviewHeight = width == 0 ? mPreviewHeight : width;

        } else {

            // Other rotations take width and height in their given order.
            mPreviewWidth = width == 0 ? mPreviewHeight : width;
            mPreviewHeight = height == 0 ? mPreviewWidth : height;
        }
    }

    /**
     * Runs on the GL thread from every beauty-skin frame, but rebuilds only when the level
     * changes. Level 3, for example, selects bitmap index 2 and recompiles the blur program for
     * the new radius.
     */
    public void changeSkinLevel() {
        int level = BeautySkinTool.getBeautyLevel(mIncomingAspectRatio);
        if (mLevel != level) {
            mLevel = level;
            mBlurRadius = BeautySkinTool.getBeautyRadius(mIncomingAspectRatio);
            Log.d(TAG, "level " + mLevel + " blurradius " + mBlurRadius);
            mThirdSmoothLevelTexture = new GlTexture(
                    mBeautySkinLevel[mLevel-1<0?0:mLevel-1]);
            mSecondGaussProgram.release();
            mSecondGaussProgram = new GlProgram(
                    GlFilter.getVertexShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma),
                    GlFilter.getFragmentShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma)
                    );
        }
    }

    /**
     * 释放SurfaceTexture
     */
    public void destroySufaceTexture() {

        // The sink is told before the texture is released, so it can stop feeding frames into it.
        if(mSurfaceTexture == null)
            return;
        mSink.onSurfaceTextureDestroyed(mSurfaceTexture);
        mSurfaceTexture.release();
        mSurfaceTexture = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Any SurfaceTexture from an earlier surface is returned to the sink and released before a
        // new one is made.
        destroySufaceTexture();
        Log.d(TAG, "onSurfaceCreated done");

        // The bitmaps must be loaded before the level texture below indexes into them.
        setBeautySkin7Level();

        mOriginalTexture = new GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // Binding the SurfaceTexture to the OES texture makes camera frames land in
        // mOriginalTexture.
        mSurfaceTexture = new SurfaceTexture(mOriginalTexture.getID());
        mSurfaceTexture.setOnFrameAvailableListener(this);

        mThirdSmoothLevelTexture = new GlTexture(
                mBeautySkinLevel[mLevel-1<0?0:mLevel-1]);
        mFristCameraTexture = new GlTexture(GLES20.GL_TEXTURE_2D);
        mFirstCameraFrameBuffer = new GlFrameBuffer(mFristCameraTexture.getID());
        mSecondGaussTexture1 = new GlTexture(GLES20.GL_TEXTURE_2D);
        mSecondGaussFrameBuffer1 = new GlFrameBuffer(mSecondGaussTexture1.getID());
        mSecondGaussTexture2 = new GlTexture(GLES20.GL_TEXTURE_2D);
        mSecondGaussFrameBuffer2 = new GlFrameBuffer(mSecondGaussTexture2.getID());

        mFirstCameraProgram = new GlProgram(GlFilter.getStandardVertShader(),
                GlFilter.getStandardFragShader());
        mSecondGaussProgram = new GlProgram(
                GlFilter.getVertexShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma),
                GlFilter.getFragmentShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma)
                );
        mThirdSmoothLevelProgram = new GlProgram(GlFilter.getBeautySkinningVertShader(),
                GlFilter.getBeautySkinningFragShader());

        mBeautySkinning = new BeautySkinning();

        // The sink is notified last, so every GL object a frame needs already exists.
        mSink.onSurfaceTextureAvailable(mSurfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged" + width + "X" + height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        update();

    }

    /**
     * Seven bitmaps, one per level; level n uses index n-1.
     */
    public void setBeautySkin7Level() {

        mBeautySkinLevel = new Bitmap[7];
        mBeautySkinLevel[0] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_1);
        mBeautySkinLevel[1] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_2);
        mBeautySkinLevel[2] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_3);
        mBeautySkinLevel[3] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_4);
        mBeautySkinLevel[4] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_5);
        mBeautySkinLevel[5] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_6);
        mBeautySkinLevel[6] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_7);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        // updateTexImage must run on the thread that owns the GL context, so it is queued to the
        // view's GL thread rather than called on the listener's thread. Any exception is logged
        // and that frame is skipped.
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {

                try {
                    /**
                     * Updates the context image to the most recent image available on the GL context.
                     */
                    mSurfaceTexture.updateTexImage();

                } catch (Exception e) {
                    Log.e(TAG, "updateTexImage crash");
                }
            }
        });
    }

    /**
     * Precondition: onSurfaceCreated has run, because every texture, buffer and program is used
     * here without a null check.
     */
    private void update() {

        mSurfaceTexture.getTransformMatrix(mSTMatrix);

        if (isBeautySkin) {

            // The level is checked before drawing, so a changed level takes effect on this frame.
            changeSkinLevel();

            // 第一次绘制, 绘制原纹理
            mBeautySkinning.drawFirstCameraTexture(mFirstCameraProgram, mFirstCameraFrameBuffer.getID(),
                    mOriginalTexture.getID(),
                    GlProgram.getVertexArray(mPreviewWidth, mPreviewHeight),
                    GlProgram.mTextureCoord,
                    mSTMatrix, GlProgram.getScaleTranslation(mPreviewDisplayCrop));

            // 第二次绘制, 加第一次高斯模糊
            mBeautySkinning.drawSecondGaussTexture(mSecondGaussProgram, mSecondGaussFrameBuffer1.getID(),
                    mFristCameraTexture.getID(),
                    GlProgram.mVertexLocation, GlProgram.mTextureCoord,
                    0.0029166667f, 0.0029166667f);

            // 第三次绘制, 加第二次高斯模糊
            mBeautySkinning.drawSecondGaussTexture(mSecondGaussProgram, mSecondGaussFrameBuffer2.getID(),
                    mSecondGaussTexture1.getID(),
                    GlProgram.mVertexLocation, GlProgram.mTextureCoord,
                    -0.0029166667f, 0.0029166667f);

            // 第四次绘制, 做美肤,apply level
            mBeautySkinning.drawThirdSmoothLevelTexture(mThirdSmoothLevelProgram, 0,
                    mFristCameraTexture.getID(),
                    mSecondGaussTexture2.getID(),
                    mThirdSmoothLevelTexture.getID(),
                    GlProgram.mVertexLocation, GlProgram.mTextureCoord);

        } else {

            //draw without bs
            // 原样输出到屏幕上
            mBeautySkinning.drawFirstCameraTexture(mFirstCameraProgram, 0,
                    mOriginalTexture.getID(),
                    GlProgram.getVertexArray(mPreviewWidth, mPreviewHeight),
                    GlProgram.mTextureCoord,
                    mSTMatrix, GlProgram.getScaleTranslation(mPreviewDisplayCrop));
        }

    }
}

/*
 * Wraps an Android Surface or SurfaceHolder together with its size, so that an EGL11 window
 * surface can be created and released through a QpEgl11Core. It also carries render state for that
 * surface: a bit-flag word, a crop rectangle and an optional Callback. Call createEGLSurface
 * before using getEGLSurface, and call releaseEGLSurface when done. Before creation and after
 * release, the handle is EGL_NO_SURFACE.
 */
package com.duanqu.qupai.android.camera.mediacodec.opengl;

import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLSurface;

public class QpEgl11Surface {
    private static final String TAG = "QpOpengl";

    /** 显示此surface的时间戳 **/
    public static final int FLAG_TIMESTAMP = 1;
    /** 正在显示此surface **/
    public static final int FLAG_ONRENDERING = 1 << 1;
    /** 开始渲染 **/
    public static final int FLAG_STARTRENDERING = 1 << 2;
    /** 渲染结束 **/
    public static final int FLAG_STOPRENDERING = 1 << 3;

    /**
     * Starts with only FLAG_ONRENDERING set. Volatile makes the latest written value visible to
     * threads reading it through getFlag.
     */
    private volatile int mFlag = FLAG_ONRENDERING;

    private int mWidth = 0;
    private int mHeight = 0;
    private Surface mSurface = null;
    private Callback mCallback = null;

    private EGLSurface mEGLSurface = EGL11.EGL_NO_SURFACE;

    private Rect mRect = new Rect();

    public QpEgl11Surface(Surface surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    public QpEgl11Surface(SurfaceHolder holder, int width, int height) {
        mHolder = holder;
        mSurface = holder.getSurface();
        mWidth = width;
        mHeight = height;
    }

    private SurfaceHolder mHolder = null;
    public SurfaceHolder getSurfaceHolder() {
        return mHolder;
    }

    public void createEGLSurface(QpEgl11Core eglCore) {
        // The holder is used whenever one was given. The holder constructor also stores
        // holder.getSurface(), so getSurface works for both constructors.
        if (mHolder != null) {
            mEGLSurface = eglCore.createWindowSurface(mHolder);
        }
        else {
            mEGLSurface = eglCore.createWindowSurface(mSurface);
        }
    }

    public void releaseEGLSurface( QpEgl11Core eglCore) {
        // The guard makes a repeated release do nothing.
        if (mEGLSurface != EGL11.EGL_NO_SURFACE) {
            eglCore.releaseSurface(mEGLSurface);
            mEGLSurface = EGL11.EGL_NO_SURFACE;
        }
    }

    public void addFlag(int flag) {
        // Example: flags 2 plus FLAG_TIMESTAMP gives 3, and removeFlag(2) then leaves 1.
        mFlag |= flag;
    }

    public void removeFlag(int flag) {
        mFlag &= ~flag;
    }

    public int getFlag() {
        return mFlag;
    }

    public EGLSurface getEGLSurface() {
        return mEGLSurface;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void setCropRect(Rect rect) {
        // The values are copied into the internal Rect, which starts empty. getCropRect returns
        // that same instance, so edits to it change the crop.
        mRect.set(rect);
    }

    public Rect getCropRect() {
        return mRect;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void onSurfaceStartRendering() {
        // With no callback set, the notification is silently dropped.
        if (mCallback != null) {
            mCallback.onSurfaceStartRendering();
        }
    }

    public void onSurfaceRendered() {
        if (mCallback != null) {
            mCallback.onSurfaceRendered();
        }
    }

    public interface Callback {
        void onSurfaceStartRendering();
        void onSurfaceRendered();
    }
}

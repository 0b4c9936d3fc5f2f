/*
 * Holds the settings for a photo session. They are built through a Builder whose defaults are a
 * 720 by 720 surface, the back camera, and beauty skin and flash both off. The built object keeps
 * a reference to its builder and reads the builder's fields on every getter call, so builder
 * changes made after build() show through.
 */
package com.duanqu.qupai.photo;

import android.hardware.Camera;

/**
 * 拍照建立信息
 */

public class PhotoCreationInfo {
    private Builder mBuilder;

    /**
     *  build {@link PhotoCreationInfo}
     */
    public static final class Builder {
        int mSurfaceWidth = 720;
        int mSurfaceHeight = 720;

        public Builder setSurfaceResolution(int w, int h) {
            mSurfaceWidth = w;
            mSurfaceHeight = h;
            return this;
        }

        boolean mBeautySkinEnabled = false;

        public Builder enableBeautySkin(boolean enable) {
            mBeautySkinEnabled = enable;
            return this;
        }

        boolean mFlashLightEnabled = false;

        public Builder enableFlashLight(boolean enable) {
            mFlashLightEnabled = enable;
            return this;
        }

        int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

        public Builder setCameraFacing(int camera_facing) {
            mCameraFacing = camera_facing;
            return this;
        }

        public PhotoCreationInfo build() {
            return new PhotoCreationInfo(this);
        }
    }

    public int getSurfaceWidth() {
        return mBuilder.mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mBuilder.mSurfaceHeight;
    }

    public int getCameraFacing() {
        return mBuilder.mCameraFacing;
    }

    /**
     * Private, so instances come only from Builder.build().
     */
    private PhotoCreationInfo(Builder builder) {
        mBuilder = builder;
    }
}

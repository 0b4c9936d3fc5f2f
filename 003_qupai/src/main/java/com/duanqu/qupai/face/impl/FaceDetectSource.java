/*
 * Maps camera face rectangles, which use the camera's fixed -1000..1000 coordinate space, into
 * pixel coordinates of a cropped preview and passes them on. The constructor builds the mapping
 * matrix once, and each write call uses it to transform the faces and forward the result to the
 * attached writer.
 */
package com.duanqu.qupai.face.impl;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.duanqu.qupai.android.camera.FaceReceiver;
import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceWriter;

public class FaceDetectSource implements FaceReceiver {
    public static final String TAG = "FaceDetectSource";
    private FaceWriter _Writer;
    private Matrix _DisplayMatrix;

    /**
     * Steps run in order: scale by size/2000, shift by half the size, then subtract the crop
     * origin. For width 1280 and crop.left 100, x = -1000 becomes -640, then 0, then -100.
     */
    public FaceDetectSource(int width, int height, RectF crop) {
        _DisplayMatrix = new Matrix();
        _DisplayMatrix.postScale(width/2000f, height/2000f);
        _DisplayMatrix.postTranslate(width/2f, height/2f);
        _DisplayMatrix.postTranslate(-1*crop.left, -1*crop.top);
    }

    public void setFaceWriter(FaceWriter writer) {
        _Writer = writer;
    }

    @Override
    public void write(Camera.Face[] faces) {
        for (Camera.Face f: faces) {
            Log.d(TAG, "id: " + f.id);
            Log.d(TAG, "leftEye pos: " + f.leftEye);
            Log.d(TAG, "rightEye pos: " + f.rightEye);
            Log.d(TAG, "mouth pos: " + f.mouth);
            Log.d(TAG, "score: " + f.score);
        }
        // With no writer attached, faces are only logged and then dropped.
        if (null != _Writer) {
            Face[] f = _Writer.transform(_DisplayMatrix, faces);
            _Writer.write(f);
        }
    }
}

/*
 * Turns camera-driver face coordinates into crop-relative pixels and hands the faces to an
 * optional writer. The matrix is built once in the constructor. write logs each face, then, if a
 * writer is set, has it transform the faces with that matrix and write the result.
 */
package com.duanqu.qupai.face.impl;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceWriter;

public class FaceDetectSource {

    public static final String TAG = "FaceDetectSource";

    private final Matrix _DisplayMatrix = new Matrix();
    private FaceWriter _Writer;

    /**
     * _DisplayMatrix代表着Cameradriver给过来的坐标系统，就是一个范围在（－1000～1000）
     * 的坐标系和传过来的所有坐标，其中心点相信是camera视频的centr point，而这个矩阵要负责
     * 的就是依照_DataCrop做一个缩放和translate。并且这样的做的目的是可以再跟landMarkView做
     * 尽可能完美的匹配。
     *
     *
     * */

    public FaceDetectSource(
            int width, int height,
            RectF dataCrop){

        // For width 1280, x = 1000 scales to 640 and the translate moves it to 1280, while x =
        // -1000 lands on 0.
        _DisplayMatrix.postScale(width/2000.0f, height/2000.0f);

        _DisplayMatrix.postTranslate(width / 2.0f, height / 2.0f);

        // Shifts x by minus the crop left and y by minus the crop top.
        _DisplayMatrix.postTranslate(-1*dataCrop.left,-1*dataCrop.top);

    }

    public void setFaceWriter(FaceWriter writer){
        this._Writer = writer;
    }



    public void write(Camera.Face[] faces){

        for(Camera.Face f:faces){
            Log.d(TAG, "id: " + f.id);
            Log.d(TAG, "leftEye pos: " + f.leftEye);
            Log.d(TAG, "rightEye pos: " + f.rightEye);
            Log.d(TAG, "mouth pos: " + f.mouth);
            Log.d(TAG, "score: " + f.score);
        }


        if (_Writer!=null){
        	

        	Face[] f = _Writer.transform(_DisplayMatrix,faces);
        	
            _Writer.write(f);

        }
    }



}

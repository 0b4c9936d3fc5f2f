/*
 * Declares a sink that maps camera faces through a display matrix into Face objects and writes
 * them.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;
import android.hardware.Camera;

public interface FaceWriter {


    public Face[] transform(Matrix display_matrix, Camera.Face[] camera_Faces);

    /**
     * 呼叫者确保翻转后方向正确,且Y轴的零点在手机的左上角。就是方向性正确就行，坐标系定义无所谓。
     * @param faces 面
     */
    public void write(Face[] faces);


}

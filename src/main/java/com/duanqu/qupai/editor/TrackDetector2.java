/*
 * Positions an overlay image on a face through an affine frame built from three landmark points.
 * detectFace scales the points by screenWidth/videoWidth, builds the frame in
 * getDisplayFaceToVideo, and reads rotation and scale back through MatrixUtil. The face center
 * used throughout is the foot of the perpendicular from the third point onto the line through the
 * first two.
 */
package com.duanqu.qupai.editor;

import android.graphics.Matrix;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.geom.android.MatrixUtil;

public class TrackDetector2 extends Detector {
    private final MatrixUtil MATRIX_UTIL = new MatrixUtil();

    public TrackDetector2(int videoWidth, int screenWidth) {
        super(videoWidth,screenWidth);
    }

    public void detectFace(DynamicImage image, float[] face_point) {
        this.image = image;
        this.keyPoints = new float[face_point.length];
        for (int i = 0; i < face_point.length; i++) {
            this.keyPoints[i] = transformPoint(face_point[i]);
        }
        float[] vs = new float[6];
        Matrix m = new Matrix();
        // This is float division, so 1080 over 720 gives 1.5. Only the frame uses the scaled vs;
        // the fields set below use the unscaled face_point.
        float rs = (float) screenWidth / videoWidth;
        m.postScale(rs, rs);
        m.mapPoints(vs, face_point);
        faceMatrix = getDisplayFaceToVideo(image, vs);
        MATRIX_UTIL.decomposeTSR(faceMatrix);
        this.rotate = -1.0F * MATRIX_UTIL.getRotation();
        this.image_width = image.fw * MATRIX_UTIL.scaleX;
        this.image_height = image_width * image.h / image.w;
        float[] image_center = new float[2];
        image_center[0] = image.fx;
        image_center[1] = image.fy;
        // preRotate pivots on (image.fx, image.fy), so the rotation leaves that point in place and
        // it maps to C + fx(R-C) + fy(C-M).
        faceMatrix.mapPoints(image_center);
        this.image_center_x = image_center[0];
        this.image_center_y = image_center[1];

        this.face_center_x = this.transformPoint(getFaceCenterX(face_point));
        this.face_center_y = this.transformPoint(getFaceCenterY(face_point));
        this.unit_x = this.transformPoint(getFaceXWidth(face_point));
        this.unit_y = this.transformPoint(getFaceYHeight(face_point));
    }

    public Matrix getDisplayFaceToVideo(DynamicImage image, float[] face_point) {
        Matrix m = new Matrix();
        float img_rot = -image.a;

        float[] values = new float[9];
        float Cx = getFaceCenterX(face_point);
        float Cy = getFaceCenterY(face_point);
        float Rx =face_point[2];
        float Ry =face_point[3];
        float Mx =face_point[4];
        float My =face_point[5];

        // These are the matrix columns: the x axis runs from center C to point R, the y axis from
        // M to C, and C is the origin, so (1,0) maps to R and (0,-1) maps to M.
        values[0] = Rx-Cx;
        values[1] = Cx-Mx;
        values[2] = Cx;

        values[3] = Ry-Cy;
        values[4] = Cy-My;
        values[5] = Cy;

        values[6] = 0;
        values[7] = 0;
        values[8] = 1;
        m.setValues(values);
        m.preRotate(img_rot, image.fx, image.fy);
        return m;
    }

    /**
     * 获取人脸中心到右边的点距离
     */
    public float getFaceXWidth(float[] array) {
        float cx = getFaceCenterX(array);
        float cy = getFaceCenterY(array);
        return (float) Math.hypot(cx - array[2], cy - array[3]);
    }

    /**
     * 获取人脸的Y高度
     */
    public float getFaceYHeight(float[] array) {
        float cx = getFaceCenterX(array);
        float cy = getFaceCenterY(array);
        return (float) Math.hypot(cx - array[4], cy - array[5]);
    }

    /**
     * 获取人脸中点的x坐标
     */
    public float getFaceCenterX(float[] array) {

        float x1 = array[0];
        float y1 = array[1];

        float x2 = array[2];
        float y2 = array[3];

        float x3 = array[4];
        float y3 = array[5];
        // The line through the first two points is x + B*y + C = 0. When the two y values are
        // equal the line is horizontal and B has no finite value, so the foot is (x3, y1): this
        // method returns x3 and getFaceCenterY returns y1.
        if (y1 - y2 == 0)
            return x3;

        float B = -1.0F * (x1 - x2) / (y1 - y2);
        float C = -1.0F * x1 - B * y1;

        // For points (0,0), (2,2) and (0,2) these formulas give B -1, C 0 and a foot of (1,1). The
        // check only logs when the foot's residual on the line exceeds 0.001.
        float x = (B * B * x3 - B * y3 - C) / (1 + B * B);
        float y = (-1.0F * B * x3 + y3 - B * C) / (1 + B * B);
        if ((x + B * y + C) > 0.001) {
            Log.e("TrackDetector", "Calculate is wrong");
        }
        return x;
    }

    /**
     * 获取人脸Y的中点坐标
     */
    public float getFaceCenterY(float[] array) {

        float x1 = array[0];
        float y1 = array[1];

        float x2 = array[2];
        float y2 = array[3];

        float x3 = array[4];
        float y3 = array[5];
        if (y1 - y2 == 0)
            return y1;

        float B = -1.0F * (x1 - x2) / (y1 - y2);
        float C = -1.0F * x1 - B * y1;

        float y = (-1.0F * B * x3 + y3 - B * C) / (1 + B * B);
        return y;
    }

    public float getFaceRotation(float[] array) {
        float vre_y = array[3] - getFaceCenterY(array);
        float width = getFaceXWidth(array);
        // The result is in radians within [-π/2, π/2]. It is 0 when R is level with the center and
        // negative when R is below it (larger y).
        return (float) Math.asin(-1.0F * vre_y / width);
    }
}

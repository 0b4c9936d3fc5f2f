/*
 * Positions an overlay image against three face landmarks, passed as the first six x,y values of
 * face. Each coordinate goes through transformPoint, and the center, length units and tilt derived
 * from them set the inherited size, rotation and center fields.
 */
package com.duanqu.qupai.editor;

import android.graphics.PointF;

import com.duanqu.qupai.bean.DynamicImage;

public class TrackDetector extends Detector {

    public TrackDetector(int videoWidth, int screenWidth) {
        super(videoWidth, screenWidth);
    }

    public void detectFace(DynamicImage image, float[] face) {
        this.keyPoints = new float[face.length];

        float y0 = transformPoint(face[1]);
        float y1 = transformPoint(face[3]);
        float x0 = transformPoint(face[0]);
        float x1 = transformPoint(face[2]);
        float xn = transformPoint(face[4]);
        float yn = transformPoint(face[5]);

        this.keyPoints[0] = x0;
        this.keyPoints[1] = y0;
        this.keyPoints[2] = x1;
        this.keyPoints[3] = y1;
        this.keyPoints[4] = xn;
        this.keyPoints[5] = yn;

        // The center is the midpoint of the first two points, and unit_x is half their distance,
        // so (0,0) and (4,0) give center (2,0) and unit_x 2.
        this.face_center_y = 0.5f * (y0 + y1);
        this.face_center_x = 0.5f * (x0 + x1);

        this.unit_x = PointF.length(x1 - x0, y1 - y0) / 2;
        this.unit_y = PointF.length(xn - face_center_x, yn - face_center_y);


        this.image_width = image.fw * unit_x;
        this.image_height = image_width * image.h / image.w;
        this.rotate = (float) Math.atan2(y1 - y0, x1 - x0);

        float H = image.fy * unit_y;
        float W = image.fx * unit_x;

        // Steps H perpendicular to the axis through the first two points, then W along it; with
        // rotate 0, center (2,0), H 3 and W 1 the anchor lands at (3,-3).
        double x = face_center_x + Math.sin(rotate) * H;
        double y = face_center_y - Math.cos(rotate) * H;

        double x1_ = x + W * Math.cos(rotate);
        double y1_ = y + W * Math.sin(rotate);

        this.image_center_x = (float) x1_;
        this.image_center_y = (float) y1_;
    }
}

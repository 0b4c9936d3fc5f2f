/*
 * Holds face-tracking geometry for a sticker image and decides whether the face is worth tracking.
 * Subclasses supply detectFace(image, rect) and may override the timed detectFace; the public
 * fields are filled by callers and subclasses before isOutofTrack, isFaceNeedTrack or
 * transformPoint read them, with coordinates in screen pixels.
 */
package com.duanqu.qupai.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;

public abstract class Detector {

    /**
     * -1 is the initial value before any face id is assigned.
     */
    public int faceId = -1;

    public float face_center_x = 0.f;
    public float face_center_y = 0.f;

    public int videoWidth;
    public int screenWidth;
    public DynamicImage image;
    public float rotate;
    public float image_center_x;
    public float image_center_y;

    public float image_width;
    public float image_height;
    public float unit_x;
    public float unit_y;
    public Matrix faceMatrix;

    public float[] keyPoints;

    /**
     * Default returns false; subclasses that track over time override it.
     */
    public boolean detectFace(DynamicImage image,long timenano){
        return false;
    }

    public abstract void detectFace(DynamicImage image, float[] rect);

    public Detector(int width,int screenWidth) {
        this.screenWidth = screenWidth;
        this.videoWidth = width;
    }

    /**
     * Returns true when the given point lies more than 0.7 of unit_x from the image center; with
     * center (100,100), point (150,100) and unit_x 60, the distance 50 exceeds 42, so it is out of
     * track.
     */
    public boolean isOutofTrack(float face_center_x,float face_center_y){

        float dis = PointF.length(face_center_x-image_center_x, face_center_y-image_center_y);
        if(dis>unit_x*0.7){
            return true;
        }
        return false;
    }

    public boolean isFaceNeedTrack(){
        // 30*screenWidth/640 is integer division; for screenWidth 720 it gives 33, so unit_x must
        // exceed 16.5.
        boolean isFaceCouldTrack = (2*unit_x > 30* screenWidth /640 );
        if(!isFaceCouldTrack){
            return false;
        }
        Log.d("IMAGE","center_x : "+image_center_x+"  center_y : "+image_center_y );
        // Both coordinates are bounded by screenWidth; a center on or past any edge rejects
        // tracking.
        if(image_center_x<=0||image_center_y<=0||image_center_x>= screenWidth || image_center_y>= screenWidth){
            return false;
        }
        float center_x_to_boundary = Math.min(image_center_x, screenWidth-image_center_x);
        float center_y_to_boundary = Math.min(image_center_y,screenWidth-image_center_y);
        // The center must sit more than a fifth of the image size from every edge; with
        // screenWidth 720, x 100 and image_width 400, the margin 100 exceeds 80.
        if(center_x_to_boundary>image_width/5&&center_y_to_boundary>image_height/5){
            return true;
        }
        return false;

    }

    /**
     * Scales a video coordinate to screen pixels; with videoWidth 480 and screenWidth 720, 240
     * becomes 360.
     */
    protected float transformPoint(float point){

        return  point*screenWidth/ videoWidth;
    }
}

/*
 * Tracks one face per frame through the face client and stores its box, center, rotation and unit
 * sizes, in screen coordinates, in the inherited Detector fields. With no face id (-1) it asks for
 * the biggest face, then keeps that face's id so later frames follow the same face.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.PositionInfo;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;

public class TrackDetector3 extends Detector{

    FaceDetectClient client;
    public TrackDetector3(FaceDetectClient fdc,int videoWidth,int screenWidth){
        super(videoWidth,screenWidth);
        this.client = fdc;
    }

    /**
     * Starts by following the given face id instead of the biggest face.
     */
    public TrackDetector3(FaceDetectClient fdc,int videoWidth,int screenWidth,int faceId){
        super(videoWidth,screenWidth);
        this.client = fdc;
        this.faceId = faceId;
    }
    @Override
    public void detectFace(DynamicImage data, float[] allPos) {
    }
    @Override
    public boolean detectFace(DynamicImage data,long timenano){
        image = data;
        PositionInfo pi = null;
        if(faceId != -1) {
            pi = client.getFace(data,faceId,timenano);
        } else{
            pi = client.getBigFace(data,timenano);
        }
        if(pi == null){
            return false;
        } else {
            // A NaN center counts as no detection, and the stored face id stays unchanged.
            if(Float.isNaN(pi.cx)||Float.isNaN(pi.cy)){
                return false;
            }
            rotate = pi.rotation;
            if(faceId == -1){
                faceId = pi.id;
            }
            // scale from video coordinates to screen coordinates
            image_width = screenWidth*pi.width   /pi.videoWidth;
            image_height= screenWidth*pi.height  /pi.videoWidth;
            // Every value uses screenWidth/videoWidth, so aspect is preserved: screenWidth 720,
            // videoWidth 480, cx 240 gives 360.
            image_center_x = screenWidth * pi.cx /pi.videoWidth;
            image_center_y = screenWidth * pi.cy /pi.videoWidth;
            unit_x = screenWidth * pi.unitWidth/pi.videoWidth;
            unit_y = screenWidth * pi.unitHeight/pi.videoWidth;
            return true;
        }
    }
}

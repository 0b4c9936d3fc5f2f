/*
 * Locates a face in a frame through a FaceDetect client and stores its rotation, size, center and
 * unit sizes in screen coordinates on the inherited fields. When faceId is -1 it asks for the
 * biggest face and then locks onto that face's id, so later frames follow the same face.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.PositionInfo;
import com.duanqu.qupai.face.faceplusplus.FaceDetect;

public class TrackDetector3 extends Detector {

    FaceDetect client;

    public TrackDetector3(FaceDetect fdc, int width,int screenWidth) {
        super(width, screenWidth);
        client = fdc;
    }

    public TrackDetector3(FaceDetect fdc , int width,int screenWidth,int id) {
        super(width, screenWidth);
        client = fdc;
        faceId = id;
    }

    @Override
    public void detectFace(DynamicImage image,float[] face) {

    }

    @Override
    public boolean detectFace(DynamicImage image, long timenano) {
        this.image = image;
        PositionInfo info;

        if (faceId != -1) {
            info = client.getFace(image, faceId, timenano);
        }else {
            info = client.getBigFace(image, timenano);
        }
        // A null result or NaN center returns false, with image already replaced but geometry kept
        // from the last success.
        if (info == null) return false;
        if (Float.isNaN(info.cx) || Float.isNaN(info.cy)) return false;

        rotate = info.rotation;

        if (faceId == -1) {
            faceId = info.id;
        }

        // scale from video coordinates to screen coordinates
        image_width = (info.width) * screenWidth / info.videoWidth;
        image_height = (info.height) * screenWidth / info.videoWidth;

        // Both axes scale by the width ratio: screenWidth 1080 and videoWidth 720 turn cx 360 into
        // 540.
        image_center_x = (info.cx) * screenWidth / info.videoWidth;
        image_center_y = (info.cy) * screenWidth / info.videoWidth;

        unit_x = info.unitWidth * screenWidth / info.videoWidth;
        unit_y = info.unitHeight * screenWidth / info.videoWidth;

        return true;
    }
}

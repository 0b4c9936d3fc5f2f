/*
 * Holds one overlay placement built by FaceToolSets: center, size, rotation, source video size and
 * the face units its offsets are measured in.
 */
package com.duanqu.qupai.face;

public class PositionInfo {
    public int id;
    public float cx;//center_x
    public float cy;//Center_y
    public float width;//width
    public float height;//height
    public float rotation; //rotation

    public float videoWidth; //视频的宽
    public float videoHeight; //视频的高
    public float  unitWidth;//0.5个脸面宽度
    /**
     * FaceToolSets sets this to the distance from the face center to the mouth point.
     */
    public float  unitHeight;


    /**
     * The output omits id.
     */
    @Override
    public String toString() {
        return "PositionInfo{" +
                "cx=" + cx +
                ", cy=" + cy +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                ", unitWidth=" + unitWidth +
                ", unitHeight=" + unitHeight +
                '}';
    }
}

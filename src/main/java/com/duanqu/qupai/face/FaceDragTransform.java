package com.duanqu.qupai.face;

/**
 * Mutable holder for an overlay's drag translation, scale and rotation, starting at identity.
 */
public class FaceDragTransform {
    //平移
    public float translateX = 0.0f;
    public float translateY = 0.0f;
    //缩放
    public float scaleX = 1.f;
    public float scaleY = 1.f;
    //旋转
    public float rotation = 0.f;
    //stage与canvas的转换比率
    public float unitX;
    public float unitY;

}

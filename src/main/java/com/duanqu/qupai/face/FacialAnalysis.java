package com.duanqu.qupai.face;

/**
 * Lookup of faces by nanosecond timestamp and face ID.
 */
public interface FacialAnalysis {

    /**
     * 此方法应直接返回该时间ns下的所有有效脸
     * @param timeNano 当前写入信号量的ns时间数值
     */
    public FaceSet getFaceSet(long timeNano);


    /**
     *
     * @param timeNano 当前FaceSet对应的时间点
     * @param faceID 需要得到的faceid
     * @return this face
     * */
    public Face getFace(long timeNano,int faceID);


    /**
     *
     * @param timeNano
     * @param ID
     * @return 是否按时间和ID找到了脸，有这张脸则返回true，否则false
     */
    public boolean haveFace(long timeNano,int ID,int index);


    /**
     * 此方法用于结束读写FaceTemplate时的操作，写完成后记得关闭
     * */
    public boolean finish();

}

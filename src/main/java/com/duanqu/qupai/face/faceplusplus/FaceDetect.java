package com.duanqu.qupai.face.faceplusplus;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.FaceToolSets;
import com.duanqu.qupai.face.PositionInfo;

/**
 * abstract class for face detecting , providing interfaces.
 */
public abstract class FaceDetect
{
    /**
     * external tool functions collection.
     * for more information see the class implementation.
     */
    protected final FaceToolSets _Tools = new FaceToolSets();

    /**
     * abstract interface for haveFace.
     */
    public abstract boolean haveFace(long timenano);

    /**
     * abstract interface for get duotu position vector.
     */
    public abstract PositionInfo getBigFace(DynamicImage img, long timenano);

    /**
     * abstract interface for get single face position vector of specific id.
     */
    public abstract PositionInfo getFace(DynamicImage img, int id, long timenano);

    /**
     * abstract interface for get faceset at one certain time point.
     */
    public abstract FaceSet getFrontFaceSet(long timenano);
}

/*
 * Holds one clip's face detection results as read from its output file.
 */
package com.duanqu.qupai.faceplusplus;

import java.util.ArrayList;

public class FacesTemplate {

    public static final String TAG = "FacesTemplate";

    public int                     nonFaceCount;
    public ArrayList<FacesFrame>   frameleaf;
}

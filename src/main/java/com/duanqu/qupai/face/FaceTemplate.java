/*
 * Holds a list of face sets that starts empty.
 */
package com.duanqu.qupai.face;

import java.util.ArrayList;

public class FaceTemplate {
    public ArrayList<FaceSet> faceset;
    public FaceTemplate(){
        faceset = new ArrayList<FaceSet>();

    }
}

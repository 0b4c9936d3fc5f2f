/*
 * One frame of detection results: a timestamp, the frame size in pixels and the faces found in it.
 */
package com.duanqu.qupai.faceplusplus;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

public class FacesFrame {

    public FacesFrame() {
        facesleaf = new ArrayList<Face>();
    }

    /**
     * Linear search returning the first face with that id, or null.
     */
    public Face findFaceById(int id) {

        for ( int i = 0; i < facesleaf.size(); ++i ) {
            if ( facesleaf.get(i).id == id ) {
                return facesleaf.get(i);
            }
        }

        return null;
    }

    public long         timestamp;
    public int          width;
    public int          height;

    /**
     * Jackson leaves facesleaf out of the output when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<Face>         facesleaf;

}

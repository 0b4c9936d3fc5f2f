/*
 * Bundles a video path, its start and finish times in nanoseconds, a landmark display matrix kept
 * as passed, and a face template. All but the template are fixed at construction.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;

public class FacesWrapper {
    public final String videoFile;
    public final long startTimeNano;
    public final long finishTimeNano;
    public FaceTemplate faceTemplate;
    public final Matrix displayMatrix;

    public FacesWrapper(String videofile,
                        long startnano,
                        long finishnano,
                        Matrix displayMatrix_Landmark){
        this.videoFile = videofile;
        this.startTimeNano = startnano;
        this.finishTimeNano = finishnano;
        this.displayMatrix = displayMatrix_Landmark;
    }


}

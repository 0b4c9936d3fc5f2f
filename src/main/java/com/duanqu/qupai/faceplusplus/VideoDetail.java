/*
 * Describes one recorded clip: its timeline range in milliseconds, rotation and mirroring, native
 * detector handle, output file and cached face template.
 */
package com.duanqu.qupai.faceplusplus;

public class VideoDetail {

    public VideoDetail() {

    }

    public VideoDetail(String videofile, long starttime, long endtime, int rotation, boolean mirrored) {
        videofile_ = videofile;
        starttime_ = starttime;
        endtime_ = endtime;

        rotation_ = rotation;
        mirrored_ = mirrored;

        detected_ = false;
        ptr_ = 0;


        // Results go next to the video, e.g. clip.mp4 gives clip.mp4.face.
        outputfile_ = videofile + ".face";

        template_ = null;
    }


    public String       videofile_;
    public long         starttime_;
    public long         endtime_;
    /**
     * Stays 0 until Detect creates a native detector for this clip.
     */
    public long         ptr_;
    public int          rotation_;
    public boolean      mirrored_;
    public String       outputfile_;
    public boolean      detected_;
    public FacesTemplate       template_;
}

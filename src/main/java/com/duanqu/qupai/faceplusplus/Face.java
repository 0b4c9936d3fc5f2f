/*
 * Plain holder with public mutable fields for JSON mapping; allpoint is indexed by landmark
 * number, so callers read fixed positions in it.
 */
package com.duanqu.qupai.faceplusplus;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One face of a FacesFrame, as the video detector writes it to the clip's .face file: its id and
 * its landmarks in frame pixels (the callers read 1 and 6 for its size, 13 and 32 for the pupils,
 * 25 for the top of the upper lip).
 */
public class Face {
    public int id;
    public ArrayList<Point> allpoint;
}

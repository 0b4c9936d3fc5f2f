/*
 * Groups a flat list of keyframes into named tracks and builds animated quad geometry for each
 * track. validate() must run first: it buckets frames by their track string, rejects any track
 * with fewer than two frames, then fills the sorted name array and name-to-Track map that
 * getTrackList and getTrack return. Each Track converts frame numbers to seconds with FRAME_RATE
 * and, in getGeometry, writes one four-vertex quad per frame into an AnimatedGeometryProvider.
 */
package com.duanqu.qupai.stage.resource;

import android.util.Log;

import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MVAnimation {

    /**
     * Frame numbers are divided by this to get seconds, so frame 45 is 1.5 s.
     */
    public static final int FRAME_RATE        = 30;

    public String                   name;
    public ArrayList<MVFrame>       frames;

    public String[]                 getTrackList()          { return _TrackList; }
    public Track                    getTrack(String n)      { return _TrackMap.get(n); }

    /**
     * Looks at the whole frame list, not per track: null frames or a null frame in a two-frame
     * list count as trivial, and any count other than two is not trivial.
     */
    public boolean isTrivial(float fw, float fh) {
        if(frames == null) {
            return true;
        }
        if(frames.size() != 2) {
            return false;
        }
        MVFrame f0 = frames.get(0);
        MVFrame f1 = frames.get(1);

        if(f0 == null || f1 == null) {
            return true;
        }

        return f0.isTrivial(fw, fh) && f1.isTrivial(fw, fh);
    }

    public static class Track {
        public final double                 inPoint;
        public final double                 outPoint;
        public final String                 filter;
        public final boolean                translucent;

        public final MVFrame[]              frames;

        /**
         * Needs a non-empty list, since frames[0] is read; validate only builds tracks with two or
         * more frames.
         */
        public Track(ArrayList<MVFrame> _frames) {
            frames          = _frames.toArray(new MVFrame[0]);
            translucent     = isTranslucent(frames);

            inPoint         = frames[0].t / FRAME_RATE;
            // The +1 makes the out point the end of the last frame: frames at t=0 and t=59 give
            // inPoint 0 and outPoint 60/30 = 2.0 s.
            outPoint        = (frames[frames.length - 1].t + 1) / FRAME_RATE;
            filter          = frames[0].filter;
        }
        private static boolean isTranslucent(MVFrame[]  frame_list) {
            for(MVFrame frame : frame_list) {
                // Alpha is a percentage, so any frame below 100 marks the whole track translucent.
                if(frame.alpha < 100) {
                    return true;
                }
            }
            return false;
        }

        public AnimatedGeometryProvider getGeometry(int w, int h, boolean vflip) {
            AnimatedGeometryProvider    geom     = new AnimatedGeometryProvider();

            // 4 vertices per frame, 9 floats per vertex
            geom.setLayout(frames.length, 4, 9*4);

            // Both buffers write straight into the provider's byte arrays in native order, and
            // each put advances through them frame by frame.
            FloatBuffer p_data = ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();
            FloatBuffer p_time = ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer();

            for(MVFrame f : frames) {
                p_time.put((float)f.t / FRAME_RATE);

                // Texture coordinates are the frame's source rectangle over the texture size; with
                // fx=0 and fw=w they run 0 to 1, and V is flipped unless vflip is set.
                float   fxl   = f.fx / w;
                float   fxr   = (f.fx + f.fw) / w;
                float   fyt   = vflip ?  f.fy / h : (1 - f.fy / h);
                float   fyb   = vflip ? (f.fy + f.fh) / h : (1 - (f.fy + f.fh) / h);

                // Corner offsets are measured from the anchor (cx, cy) and scaled by w and h;
                // fw=100, cx=50, w=2 gives ltx=-100 and rbx=100.
                float   ltx   = -f.cx * f.w;
                float   rbx   = (f.fw - f.cx) * f.w;
                float   tty   = -f.cy * f.h;
                float   bby   = (f.fh - f.cy) * f.h;
                // Degrees to radians, so a=90 becomes about 1.571.
                float   ra    = (float)(f.a / 180 * Math.PI);
                float   rz    = 0;
                float   alpha = f.alpha / 100;

                float[] quad  = new float[] {
                        f.x, f.y, ltx, tty, ra, rz, fxl, fyt, alpha,
                        f.x, f.y, ltx, bby, ra, rz, fxl, fyb, alpha,
                        f.x, f.y, rbx, tty, ra, rz, fxr, fyt, alpha,
                        f.x, f.y, rbx, bby, ra, rz, fxr, fyb, alpha
                };
                p_data.put(quad);
            }

            return geom;
        }
    }

    /**
     * Null until validate succeeds; a failed validate leaves earlier values in place.
     */
    private String[]                _TrackList;
    private HashMap<String, Track>  _TrackMap;

    /**
     * A null track string is a valid key here, so frames with no track form their own group.
     */
    public boolean validate() {
        if(frames == null) {
            Log.e(TAG, "no animation frames");
            return false;
        }

        HashMap<String, ArrayList<MVFrame>> raw_track_map = new HashMap<String, ArrayList<MVFrame>>();

        for(MVFrame frame : frames) {
            ArrayList<MVFrame> track = raw_track_map.get(frame.track);

            if(track == null) {
                track = new ArrayList<>();
                raw_track_map.put(frame.track, track);
            }
            track.add(frame);
        }

        for(Map.Entry<String, ArrayList<MVFrame>> e : raw_track_map.entrySet()) {
            if(e.getValue().size() < 2) {
                Log.e(TAG, "track size too small: " + e.getKey());
                return false;
            }
        }

        _TrackList = raw_track_map.keySet().toArray(new String[0]);
        // Sorting gives a stable track order, since HashMap key order is not fixed.
        Arrays.sort(_TrackList);
        _TrackMap  = new HashMap<String, Track>();

        for(String e : _TrackList) {
            _TrackMap.put(e, new Track(raw_track_map.get(e)));
        }

        return true;
    }

    private static final String TAG = "MVAnimation";
}

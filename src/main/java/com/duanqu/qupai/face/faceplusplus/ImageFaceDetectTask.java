/*
 * Runs one face search per photo: an even-width RGB 565 copy of the bitmap goes to a FaceDetector
 * that is kept between calls, and each hit becomes a Face with three key points. The result
 * replaces whatever is at _OutputUrl, so setOutputUrl must be called before detect. Every method
 * locks the instance, so detect and dispose never overlap.
 */
package com.duanqu.qupai.face.faceplusplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.FaceTemplate;
import com.duanqu.qupai.face.FaceToolSets;

import java.io.File;

/**
 * Finds the faces in a photo with the platform's face detector and writes them, as a FaceTemplate
 * of one FaceSet at time 0, to the output file that ImageFaceDetect reads (photo + ".facePP").
 * Without faces no file is left, so ImageFaceDetect finds none. detect() may run on a loader
 * thread while dispose() runs on the main thread.
 */
public class ImageFaceDetectTask {

    /**
     * Caps both the detector's search and the array the results are read into.
     */
    private static final int MAX_FACES = 5;

    private final FaceToolSets _Tools = new FaceToolSets();
    private String _OutputUrl;

    /**
     * Kept for the next photo of the same size.
     */
    private FaceDetector _Detector;
    private int _DetectorWidth;
    private int _DetectorHeight;

    public synchronized void setOutputUrl(String url) {
        _OutputUrl = url;
    }

    public synchronized void detect(Bitmap bitmap) {
        // the detector takes RGB 565 pictures of even width
        final int width = bitmap.getWidth() & ~1;
        final int height = bitmap.getHeight();
        final Bitmap rgb = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Drawn at 0,0 without scaling, so detected points are in the photo's own pixels; an odd
        // width loses only its last column.
        new Canvas(rgb).drawBitmap(bitmap, 0, 0, null);

        // A new detector is built only when none exists, as after dispose(), or when the size has
        // changed.
        if (_Detector == null || _DetectorWidth != width || _DetectorHeight != height) {
            _Detector = new FaceDetector(width, height, MAX_FACES);
            _DetectorWidth = width;
            _DetectorHeight = height;
        }
        final FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        final int count = _Detector.findFaces(rgb, found);
        // The copy is needed only by findFaces and is freed at once.
        rgb.recycle();

        // The old output is removed first, so a photo without faces never leaves an earlier
        // photo's faces behind.
        new File(_OutputUrl).delete();
        if (count == 0) {
            return;
        }

        final Face[] faces = new Face[count];
        final PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            found[i].getMidPoint(mid);
            final float d = found[i].eyesDistance();
            final Face face = new Face();
            // Ids are positions in this photo's result, from 0 to count - 1.
            face.id = i;
            face.width = bitmap.getWidth();
            face.height = bitmap.getHeight();
            // left eye, right eye, mouth: the detector gives the point between the eyes and their
            // distance; the mouth is put that distance below the eyes
            face.keyPoint[0] = mid.x - d / 2;
            face.keyPoint[1] = mid.y;
            face.keyPoint[2] = mid.x + d / 2;
            face.keyPoint[3] = mid.y;
            face.keyPoint[4] = mid.x;
            face.keyPoint[5] = mid.y + d;
            faces[i] = face;
        }
        final FaceSet set = new FaceSet();
        set.faces = faces;
        // A photo has only one frame, so its only set is at time 0.
        set.timeNano = 0;
        final FaceTemplate template = new FaceTemplate();
        template.faceset.add(set);
        _Tools.writeFaceTemplate(_OutputUrl, template);
    }

    public synchronized void dispose() {
        _Detector = null;
    }
}

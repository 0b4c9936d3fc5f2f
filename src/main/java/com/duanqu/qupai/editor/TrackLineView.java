/*
 * Draws a Detector's computed face geometry over the view. setFace stores the detector and
 * invalidates the view, and draw paints nothing until a detector is set.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TrackLineView extends View {
    private Paint mPaint;
    private Paint linePaint;
    private Detector detector;

    public TrackLineView(Context context) {
        super(context);
        init();
    }

    public TrackLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5);
        mPaint.setStyle(Paint.Style.STROKE);

        linePaint = new Paint();
        linePaint.setColor(Color.BLUE);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
    }

    public void setFace(Detector detector) {
        this.detector = detector;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (detector == null) return;

        drawLine(canvas);

    }


    /**
     * Reads keyPoints up to index 5, so it needs at least six values. Green lines mark the first
     * landmark pair and the center-to-third-point line. A yellow line joins the face center to the
     * image center, which gets a red dot, and a blue dot marks the face center. linePaint is
     * recolored before each group because one Paint serves all of them.
     */
    private void drawLine(Canvas canvas) {
        linePaint.setColor(Color.GREEN);
        canvas.drawLine(detector.keyPoints[0], detector.keyPoints[1], detector.keyPoints[2], detector.keyPoints[3], linePaint);
        canvas.drawLine(detector.face_center_x, detector.face_center_y, detector.keyPoints[4], detector.keyPoints[5], linePaint);


        linePaint.setColor(Color.YELLOW);
        canvas.drawLine(detector.face_center_x, detector.face_center_y, detector.image_center_x, detector.image_center_y, linePaint);
        canvas.drawPoint(detector.image_center_x, detector.image_center_y, mPaint);

        linePaint.setColor(Color.BLUE);
        canvas.drawPoint(detector.face_center_x, detector.face_center_y, linePaint);

    }
}

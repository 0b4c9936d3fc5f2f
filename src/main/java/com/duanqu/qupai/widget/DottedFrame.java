/*
 * Draws the four edges of a quadrilateral whose corners come from setPoint, using a 1dp line in
 * the theme background colour at about 30 percent opacity. draw reads all four corner fields, so
 * setPoint must be called before the first draw.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.duanqu.qupai.recorder.R;

/**
 * Draws the outline connecting the LeftTop, RightTop, RightBottom and LeftBottom points of a quadrilateral.
 */
public class DottedFrame extends View {

    private Point rightTop;
    private Point rightBottom;
    private Point leftBottom;
    private Point leftTop;

    private Paint mPaint;

    public DottedFrame(Context context) {
        super(context);

        init();
    }

    public DottedFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.qupai_theme_default_background_color));
        // Alpha 77 of 255 is about 30 percent opacity, and it replaces the alpha of the colour set
        // above.
        mPaint.setAlpha(77);
        mPaint.setAntiAlias(true);
        // Converts 1dp to pixels for the screen density, so a density of 3 gives a 3-pixel line.
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        mPaint.setStyle(Paint.Style.FILL);
    }

    // Set the 4 corner points of the frame.
    public void setPoint(Point leftTopPoint, Point rightTopPoint, Point leftBottomPoint, Point rightBottomPoint){
        leftBottom = leftBottomPoint;
        leftTop = leftTopPoint;
        rightBottom = rightBottomPoint;
        rightTop = rightTopPoint;

        Log.d("DOTTE", "setPoint : LT : " + leftTop.x + " " + leftTop.y + " RT : " + rightTop.x + " " + rightTop.y +
                                                " RB : " + rightBottom.x + " " + rightBottom.y + " LB : " + leftBottom.x + " " + leftBottom.y);
    }

    public Point getLeftTop() {
        return leftTop;
    }

    public Point getRightBottom() {
        return rightBottom;
    }

    public Point getLeftBottom() {
        return leftBottom;
    }

    public Point getRightTop() {
        return rightTop;
    }

    /**
     * Runs after the normal view drawing, so the edges sit on top of any background. It traces
     * left-top, right-top, right-bottom, left-bottom and back, going around the outline rather
     * than across its diagonals.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Log.d("DOTTE", "draw point : LT : " + leftTop.x + " " + leftTop.y + " RT : " + rightTop.x + " " + rightTop.y +
                " RB : " + rightBottom.x + " " + rightBottom.y + " LB : " + leftBottom.x + " " + leftBottom.y);
        canvas.drawLine(leftTop.x, leftTop.y, rightTop.x, rightTop.y, mPaint);
        canvas.drawLine(rightTop.x, rightTop.y, rightBottom.x, rightBottom.y, mPaint);
        canvas.drawLine(rightBottom.x, rightBottom.y, leftBottom.x, leftBottom.y, mPaint);
        canvas.drawLine(leftBottom.x, leftBottom.y, leftTop.x, leftTop.y, mPaint);
    }
}

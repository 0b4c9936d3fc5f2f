/*
 * Dims parts of a strip with a half-transparent black fill in one of two modes: progress mode
 * masks from the left edge up to a position, and edit mode masks everything outside a kept [start,
 * end] span. Each update replaces the rectangles of the other mode and invalidates. onDraw then
 * paints every non-empty rectangle at the full view height.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.duanqu.qupai.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class BackgroundMaskView extends View{
    private Paint paint;
    private List<Rect> drawArea = new ArrayList<Rect>();
    private Rect progress;

    public BackgroundMaskView(Context context) {
        super(context);
        init();
    }

    public BackgroundMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.qupai_black_opacity_50pct));
        progress = new Rect(0,getTop(),0,getBottom());
    }

    /**
     * Masks x from 0 to pos, so pos 120 darkens columns 0..120. The rect counts as empty, and
     * nothing is drawn, while pos is 0 or the view's top equals its bottom.
     */
    public void updateProgress(int pos){
        progress.set(0,getTop(),pos,getBottom());
        invalidate();
    }

    /**
     * Empties progress so only the two outer rects draw. The right rect runs to the display width,
     * not the view width, and a start of 0 leaves the left rect empty, so onDraw skips it.
     */
    public void editUpdate(final int start, final int end){
        progress.setEmpty();
        drawArea.clear();
        Rect startRect = new Rect(0,getTop(),start,getBottom());
        Rect endRect = new Rect(end,getTop(),getResources().getDisplayMetrics().widthPixels,getBottom());

        drawArea.add(startRect);
        drawArea.add(endRect);
        invalidate();
    }

    public void editCompleted(){
        drawArea.clear();
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (!drawArea.isEmpty()) {
            for (Rect r: drawArea) {
                if (r.isEmpty()) continue;
                canvas.drawRect(r.left,0,r.right,getHeight(),paint);
            }
        }
        if (!progress.isEmpty()) {
            canvas.drawRect(progress.left, 0, progress.right, getHeight(), paint);
        }

    }
}

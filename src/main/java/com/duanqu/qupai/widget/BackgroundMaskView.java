/*
 * Draws translucent mask rectangles over a bar. During playback one rectangle runs from the left
 * edge to the playback position, and during selection editing two rectangles cover everything
 * outside the chosen range. The update methods only store rectangles and invalidate. onDraw paints
 * each non-empty one across the full view height, so the stored top and bottom matter only for the
 * emptiness check.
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

/**
 * Describe:背景蒙层
 * 1.播放时进度条显示
 * 2.编辑选取时非编辑区域蒙层
 */
public class BackgroundMaskView extends View {

    /**
     * 已经播放进度Rect
     */
    private Rect progress;
    /**
     * 可是区域Rect
     */
    private List<Rect> drawArea = new ArrayList<Rect>();
    /**
     * 笔刷
     */
    private Paint paint;

    public BackgroundMaskView(Context context) {
        super(context);
        init();
    }

    public BackgroundMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.qupai_black_opacity_50pct));
        // Before layout getTop and getBottom are both 0, so this rectangle starts empty and
        // nothing is drawn until updateProgress.
        progress = new Rect(0, getTop(), 0, getBottom());
    }

    /**
     * 更新播放进度,绘制已播放区域
     *
     * @param pos
     */
    public void updateProgress(int pos) {
        // A pos of 0 or less leaves the rectangle empty, which hides the progress mask.
        progress.set(0, getTop(), pos, getBottom());
        invalidate();
    }

    /**
     * 选取范围更新后，设置可视区域
     *
     * @param start 视频起点到图片这部分区域将蒙层
     * @param end   从end到视频结尾，蒙层
     */
    public void editUpdate(final int start, final int end) {
        progress.setEmpty();
        drawArea.clear();
        // Each mask reaches 4 pixels into the selection: start 100 and end 300 mask 0 to 104 and
        // 296 to the screen width.
        Rect startRect = new Rect(0, getTop(), start + 4, getBottom());
        Rect endRect = new Rect(end - 4, getTop(), getResources().getDisplayMetrics().widthPixels, getBottom());
        drawArea.add(startRect);
        drawArea.add(endRect);
        invalidate();
    }

    /**
     * 编辑完成后蒙层移除
     */
    public void editCompleted() {
        drawArea.clear();
        // The view is hidden rather than invalidated, so no redraw is needed for the cleared
        // areas.
        setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawArea.isEmpty()) {
            for (Rect r : drawArea) {
                if (r.isEmpty()) {
                    continue;
                }
                canvas.drawRect(r.left, 0, r.right, getHeight(), paint);
            }
        }
        if (!progress.isEmpty()) {
            canvas.drawRect(progress.left, 0, progress.right, getHeight(), paint);
        }
    }
}

/*
 * Keeps keyed horizontal ranges and paints them as masks in a theme colour. visiable adds or
 * replaces a range and removeRect drops it. hide redraws without a range but keeps it stored, so a
 * later visiable or removeRect for any key brings it back. Each change copies the stored ranges,
 * merges overlapping ones through generateArea into drawArea and invalidates, while onDraw only
 * paints drawArea.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.duanqu.qupai.recorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EditBarMaskView extends View {

    private Map<Integer, MaskItem> rects = new HashMap<Integer, MaskItem>();
    private List<Rect> drawArea;
    private Paint paint;
    private int mHeight;

    /**
     * Height given to the rectangles built in generateArea; set it before ranges are added,
     * because a zero height makes every rectangle empty for isEmpty and intersects.
     */
    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public EditBarMaskView(Context context) {
        super(context);
        init();
    }

    public EditBarMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        TypedValue value = new TypedValue();
        // The mask colour comes from the theme attribute, resolved to a colour resource id.
        getContext().getTheme().resolveAttribute(R.attr.qupaiDiyMaskColor, value, true);
        paint.setColor(getResources().getColor(value.resourceId));
    }

    public void removeRect(int key) {
        rects.remove(key);
        List<MaskItem> list = new ArrayList<MaskItem>();
        list.addAll(rects.values());
        drawArea = generateArea(list);
        invalidate();
    }

    /**
     * rect holds the left edge in index 0 and the right edge in index 1; an existing key is
     * replaced.
     */
    public void visiable(int key, int[] rect) {
        rects.put(key, new MaskItem(rect[0], rect[1]));
        List<MaskItem> list = new ArrayList<MaskItem>();
        list.addAll(rects.values());
        drawArea = generateArea(list);
        invalidate();

    }


    public void hide(int key) {
        if (rects.containsKey(key)) {
            List<MaskItem> list = new ArrayList<MaskItem>();
            list.addAll(rects.values());
            list.remove(rects.get(key));
            drawArea = generateArea(list);
            invalidate();
        }

    }

    /**
     * Sorting by left lets one forward pass gather a chain of overlaps into the current rectangle,
     * since the union only grows rightward; items left over seed the next outer pass. Example:
     * 0–10, 5–20 and 30–40 give 0–20 and 30–40. Ranges that only touch, such as 0–10 and 10–20,
     * stay apart, because intersects needs a real overlap.
     */
    private List<Rect> generateArea(List<MaskItem> area) {
        Collections.sort(area, new Comparator<MaskItem>() {
            @Override
            public int compare(MaskItem lhs, MaskItem rhs) {
                if (lhs.left > rhs.left) {
                    return 1;
                } else if (lhs.left == rhs.left) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        List<Rect> result = new ArrayList<Rect>();
        while (area.size() > 0) {
            Rect rect = new Rect();
            Iterator<MaskItem> iterator = area.iterator();
            while (iterator.hasNext()) {
                MaskItem item = iterator.next();
                Rect r = new Rect(item.left, 0, item.right, mHeight);
                if (rect.isEmpty() || Rect.intersects(rect, r)) {
                    if (rect.isEmpty()) {
                        rect.set(r);
                    } else {
                        rect.union(r);
                    }
                    iterator.remove();
                }
            }
            result.add(rect);
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawArea != null && !drawArea.isEmpty()) {
            for (Rect r : drawArea) {
                // The vertical extent comes from the paddings, not from mHeight, which only serves
                // the merging.
                canvas.drawRect(new Rect(r.left, getPaddingTop(), r.right, getHeight() - getPaddingBottom()), paint);
            }
        }
    }

    class MaskItem {
        public int left;
        public int right;

        public MaskItem(int left, int right) {
            this.left = left;
            this.right = right;
        }
    }
}

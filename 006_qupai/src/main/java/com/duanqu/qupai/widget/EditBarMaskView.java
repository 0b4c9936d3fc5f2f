/*
 * Paints theme-coloured bars over horizontal spans of an edit bar, each span registered under an
 * integer key in rects. visiable, removeRect and hide each rebuild drawArea from a copy of the
 * map's values through generateArea, which sorts the spans by left edge and merges overlapping
 * ones. Each then invalidates, so onDraw paints the merged rects between the vertical paddings.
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

public class EditBarMaskView extends View{

    /**
     * Height of the rects built in generateArea. It must be set positive through setmHeight first;
     * otherwise every built rect has zero height and counts as empty, and a single pass swallows
     * all spans, leaving only the last one.
     */
    private int mHeight;

    private List<Rect> drawArea;

    private Map<Integer,MaskItem> rects = new HashMap<Integer, MaskItem>();

    private Paint paint;

    public EditBarMaskView(Context context) {
        super(context);
        init();
    }

    public EditBarMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        paint = new Paint();
        TypedValue typedValue = new TypedValue();
        // Resolves the colour from a theme attribute, so the current theme must define
        // qupaiDiyMaskColor as a colour resource.
        getContext().getTheme().resolveAttribute(R.attr.qupaiDiyMaskColor,typedValue,true);
        paint.setColor(getResources().getColor(typedValue.resourceId));
    }

    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    /**
     * Removes the span under key i for good. A missing key changes nothing in the map, but the
     * view still rebuilds and redraws.
     */
    public void removeRect(int i){
        rects.remove(i);
        List<MaskItem> temp = new ArrayList<MaskItem>();
        temp.addAll(rects.values());
        drawArea = generateArea(temp);
        invalidate();
    }

    /**
     * 显示入点和出点中间部分
     * @param i key
     * @param position [in,out]
     */
    public void visiable(int i, int[] position){
        // position[0] is the left edge and position[1] the right; putting an existing key replaces
        // its span.
        rects.put(i,new MaskItem(position[0],position[1]));
        List<MaskItem> temp = new ArrayList<MaskItem>();
        temp.addAll(rects.values());
        drawArea = generateArea(temp);
        invalidate();
    }

    /**
     * 隐藏入点和出点中间部分
     */
    public void hide(int i){
        // The span stays in the map and is only left out of this drawArea, so the next visiable or
        // removeRect call for any key shows it again.
        if (rects.containsKey(i)) {
            List<MaskItem> temp = new ArrayList<MaskItem>();
            temp.addAll(rects.values());
            temp.remove(rects.get(i));
            drawArea = generateArea(temp);
            invalidate();
        }
    }

    /**
     * Greedy merge that empties the list it is given: each outer pass seeds a rect with the first
     * remaining span and unions in every later span that overlaps the rect grown so far. For
     * example, spans 0-10, 5-20 and 30-40 give 0-20, then 30-40. Spans 0-10 and 10-20 only touch,
     * so Rect.intersects is false and they stay apart.
     */
    private List<Rect> generateArea(final List<MaskItem> area){
        Collections.sort(area, new Comparator<MaskItem>() {
            @Override
            public int compare(MaskItem lhs, MaskItem rhs) {
                return lhs.left>rhs.left ? 1 : -1;
            }
        });

        List<Rect> result = new ArrayList<Rect>();

        while (area.size() > 0) {
            Rect rect = new Rect();

            Iterator<MaskItem> iterator = area.iterator();
            while (iterator.hasNext()) {
                MaskItem a = iterator.next();
                Rect r = new Rect(a.left,0,a.right,mHeight);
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
        if (drawArea == null || drawArea.isEmpty()) {
            return;
        }
        for (Rect r: drawArea) {
            // Only the horizontal extent of each merged rect is used; the vertical bounds come
            // from the padding and the current height.
            Rect drawRect = new Rect(r.left, getPaddingTop(), r.right, getHeight()-getPaddingBottom());
            canvas.drawRect(drawRect, paint);
        }
    }

    class MaskItem{
        public int left;
        public int right;

        public MaskItem(int left, int right) {
            this.left = left;
            this.right = right;
        }
    }

}

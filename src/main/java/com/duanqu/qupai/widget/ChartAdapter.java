/*
 * Supplies a chart's weight values, drawables and item count.
 */
package com.duanqu.qupai.widget;

import android.graphics.drawable.Drawable;

public interface ChartAdapter {

    /**
     * Every method throws UnsupportedOperationException, so a subclass overrides only the methods
     * its chart actually calls.
     */
    class Stub implements ChartAdapter {
        @Override public float getFloat(int key){
            throw new UnsupportedOperationException();
        }
        @Override public float getFloat(int pos, int key) {
            throw new UnsupportedOperationException();
        }
        @Override public Drawable getDrawable(int pos){
            throw new UnsupportedOperationException();
        }
        @Override public int getCount() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reads a value for the whole chart, such as the weight sum.
     */
    float getFloat(int key);

    /**
     * Reads a value for a single item at a given position.
     */
    float getFloat(int pos, int key);

    Drawable getDrawable(int pos);

    int getCount();

}

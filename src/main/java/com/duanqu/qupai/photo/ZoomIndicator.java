/*
 * Formats a zoom ratio to one decimal in a text view and hides the view entirely at 1x or below.
 */
package com.duanqu.qupai.photo;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the zoom ratio, such as "1.5x", while the camera is zoomed in.
 */
public class ZoomIndicator {

    private final TextView mTextView;

    public ZoomIndicator(TextView view) {
        mTextView = view;
        // Starting at 1 keeps the view hidden until a real zoom arrives.
        setZoom(1);
    }

    public void setZoom(float ratio) {
        if (ratio > 1) {
            mTextView.setText(String.format(Locale.US, "%.1fx", ratio));
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }
}

/*
 * Inflation helpers that walk the resulting view tree and reset each TextView's typeface to
 * Typeface.DEFAULT while keeping its previous style.
 */
package com.duanqu.qupai.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Inflates the SDK's layouts and sets one font on every text view in them. The SDK ships no font
 * of its own, so that font is the system's default family; each view keeps its own style (bold,
 * italic).
 */
public final class FontUtil {

    private FontUtil() {}

    public static View applyFontByInflate(Context context, int layout, ViewGroup parent, boolean attach) {
        final View view = LayoutInflater.from(context).inflate(layout, parent, attach);
        applyFont(view);
        return view;
    }

    public static View applyFontByInflate(Context context, int layout, ViewGroup parent) {
        // Attaching only when a parent is given follows the inflater's own rule for its
        // two-argument form.
        return applyFontByInflate(context, layout, parent, parent != null);
    }

    public static void applyFontByContentView(Activity activity, int layout) {
        activity.setContentView(layout);
        // android.R.id.content is the frame holding the layout just set, so the whole layout is
        // covered.
        applyFont(activity.findViewById(android.R.id.content));
    }

    private static void applyFont(View view) {
        // Buttons and edit boxes are TextViews too, and get the same font.
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            final Typeface current = text.getTypeface();
            // A view with no typeface gets the normal style.
            text.setTypeface(Typeface.DEFAULT, current == null ? Typeface.NORMAL : current.getStyle());
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recursion is depth-first; views added after this call keep their own font.
                applyFont(group.getChildAt(i));
            }
        }
    }
}

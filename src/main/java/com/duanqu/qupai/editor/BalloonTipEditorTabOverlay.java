/*
 * Shows a balloon tip beside a view of the hosting activity while a guide dialog fragment is open.
 * onCreateView inflates the tip layout into the fragment's container and sets the configured text.
 * onStart then finds the target view by id, positions the tip against it and starts a bounce
 * animation that dismisses the fragment when it ends. Placement works by editing the shared
 * layoutParams: a left margin centres the tip on the target, kept inside the screen, and a bottom
 * margin puts the tip's lower edge at the target's top.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.support.annotation.LayoutRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ViewUtil;

public class BalloonTipEditorTabOverlay implements DIYGuideOverlay {

    private View contentView;
    private View anchorView;
    private View tipAnchor;

    // id of the view the tip points at
    private int anchor = 0;
    /**
     * With LEFT|BOTTOM gravity, the margins written by layoutHorizontally and layoutVertically
     * count from the container's left and bottom edges; this one instance is edited in place and
     * reapplied.
     */
    private final FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.
                    LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
    private int layout = R.layout.balloon_tip_qupai_tab_new;
    private TextView tip;

    private String text;

    public void setLayout(@LayoutRes int layout) {
        this.layout = layout;
    }

    public void setText(String text) {
        this.text = text;
    }

    public View getContentView(){
        return contentView;
    }
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    @Override
    public void onCreateView(DialogFragment fragment, FrameLayout container) {
        // Inflated without a parent; the WRAP_CONTENT params are supplied when the view is added
        // to the container below.
        contentView = FontUtil.applyFontByInflate(fragment.getActivity(), layout, null, false);
        tip = (TextView) contentView.findViewById(R.id.tip_text);
        tipAnchor = contentView.findViewById(R.id.tip_anchor);
        tip.setText(text);
        container.addView(contentView, layoutParams);
    }

    @Override
    public void onStart(final DialogFragment fragment) {
        // If the activity has no view with this id, anchorView stays null and onLayoutChange
        // returns at once, so the tip keeps its default placement. contentView must already exist
        // from onCreateView, because both calls below use it.
        anchorView = fragment.getActivity().findViewById(anchor);
        onLayoutChange();
        startAnimation(fragment);
    }

    @Override
    public void onStop(DialogFragment fragment) {

    }

    @Override
    public void onDestroyView(DialogFragment fragment, FrameLayout container) {
        container.removeView(contentView);
        // After this, onStart needs a new onCreateView first, since positioning and animation read
        // contentView.
        contentView = null;
    }

    // Bounces the tip a few times, then dismisses the dialog
    private void startAnimation(final DialogFragment fragment) {
        // Starts 50 pixels above the resting spot and slides down. With REVERSE and 6 repeats it
        // plays 7 one-second passes, about 7 seconds; the seventh pass runs forward, so it stops
        // at rest.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -50f, 0);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(6);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        contentView.setAnimation(translateAnimation);
        translateAnimation.start();
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The guide closes on its own once the bounce finishes, with no input from the
                // user.
                fragment.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Returns true only when the computed left margin differs from the current one. A target wider
     * than the tip centres the tip on it. Otherwise the tip is centred and clamped to the screen,
     * and the pointer view tipAnchor is moved so it still sits under the target's centre.
     */
    private boolean layoutHorizontally(int anchor_left, int display_width) {

        final FrameLayout.LayoutParams lp = layoutParams;
        final int anchor_width = anchorView.getWidth();
        int x;

        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final int contentWidth = contentView.getMeasuredWidth();

        if (anchor_width > contentWidth) {
            // A target as wide as the display pins the tip to the left edge instead of centring
            // it.
            if (anchor_width == display_width) {
                x = 0;
            } else {
                // Example: anchor_left 100, anchor_width 300, contentWidth 200 gives 100 + 50 =
                // 150.
                x = anchor_left + (int) ((anchor_width - contentWidth) / 2f);
            }
        } else {
            // Example: anchor_left 100, anchor_width 80, contentWidth 200 gives 100 - 60 = 40.
            x = anchor_left - (int) ((contentWidth - anchor_width) / 2f);
            // Clamped to the left edge. The pointer switches to LEFT gravity with a margin that
            // centres it under the target: anchor_left 20, width 80 and a 20-pixel pointer give 20
            // + 30 = 50.
            if (x < 0) {

                x = 0;

                LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) tipAnchor.
                        getLayoutParams();
                alp.gravity = Gravity.LEFT;
                alp.leftMargin = anchor_left + (int) ((anchor_width - tipAnchor.
                        getMeasuredWidth()) / 2f);
            }
            // Clamped to the right edge, and the pointer margin is shifted by the tip's new left
            // offset. Display 720, anchor_left 650, width 60, content 200: x becomes 520, and a
            // 20-pixel pointer gets 650 + 20 - 520 = 150.
            if (x + contentWidth > display_width) {

                x = display_width - contentWidth;

                LinearLayout.LayoutParams alp1 = (LinearLayout.LayoutParams) tipAnchor.
                        getLayoutParams();
                alp1.gravity = Gravity.LEFT;
                alp1.leftMargin = anchor_left + (int) ((anchor_width - tipAnchor.
                        getMeasuredWidth()) / 2f) - (display_width - contentWidth);
            }
        }
        boolean changed = lp.leftMargin != x;
        if (changed) {
            lp.leftMargin = x;
        }
        return changed;
    }

    /**
     * The bottom margin is the distance from the target's top to the bottom of the screen: height
     * 1280 and anchor_top 1100 give 180.
     */
    private boolean layoutVertically(int anchor_top, int display_height) {
        final FrameLayout.LayoutParams lp = layoutParams;
        final int y = anchor_top;
        final int bottomMargin = display_height - y;
        boolean changed = lp.bottomMargin != bottomMargin;
        if (changed) {
            lp.bottomMargin = bottomMargin;
        }
        return changed;
    }

    /**
     * When true, each layout pass copies the target's visibility onto the tip, so a hidden target
     * hides the tip as well.
     */
    private boolean _AutoVisibility = true;

    public void setAutoVisibility(boolean value) {
        _AutoVisibility = value;
    }

    private void onLayoutChange() {
        if (anchorView == null)
            return;

        // Stores the anchor's screen position in ViewUtil, which getX and getY read afterwards, so
        // both reads must follow this call.
        ViewUtil.setLocationOnScreen(anchorView);

        final int anchor_left = ViewUtil.getX();
        final int anchor_top = ViewUtil.getY();

        final DisplayMetrics metrics = contentView.getResources().getDisplayMetrics();

        boolean changed = false;

        if (layoutHorizontally(anchor_left, metrics.widthPixels)) {
            changed = true;
        }

        if (layoutVertically(anchor_top, metrics.heightPixels)) {
            changed = true;
        }

        // The params are reapplied only when a margin changed, which is when a new layout is
        // needed.
        if (changed) {
            contentView.setLayoutParams(layoutParams);
        }

        if (_AutoVisibility) {
            final int visibility = anchorView.getVisibility();
            contentView.setVisibility(visibility);
        }
    }
}

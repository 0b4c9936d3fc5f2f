/*
 * Shows a guide over a live timeline editing bar and places a tip balloon near the edited item's
 * start. onCreateView builds a DynamicEditBar from the EditBarData, starts editing, and registers
 * an "edit_guide" listener. The listener forwards to the positive click when that property becomes
 * false. onDestroyView clears the bar's listener and unregisters, so it must follow onCreateView.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.BackgroundMaskView;
import com.duanqu.qupai.widget.EditBarMaskView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class GuideTimelineOverlay implements DIYGuideOverlay {
    private View.OnClickListener positiveClick;
    private EditBarData data;
    private Tracker tracker;
    /**
     * Created in onCreateView and cleared in onDestroyView.
     */
    DynamicEditBar bar;

    public void setPositiveClick(View.OnClickListener positiveClick) {
        this.positiveClick = positiveClick;
    }

    public GuideTimelineOverlay(EditBarData args, Tracker tracker) {
        this.data = args;
        this.tracker = tracker;
    }

    @Override
    public void onCreateView(DialogFragment dialog, FrameLayout container) {
        View v = FontUtil.applyFontByInflate(dialog.getActivity(), R.layout.guide_timeline_layout, null);
        EditBarMaskView mask;
        BackgroundMaskView maskback;
        FrameLayout timelineContainer;
        mask = (EditBarMaskView) v.findViewById(R.id.mask);
        maskback = (BackgroundMaskView) v.findViewById(R.id.mask_back);
        timelineContainer = (FrameLayout) v.findViewById(R.id.timelinebar);
        bar = new DynamicEditBar(v.getContext(), mask,
                maskback, data.getDuration(), tracker);
        View editView = bar.getEditView();
        // Gives the edit view the id from data.
        editView.setId(data.getId());
        timelineContainer.addView(editView);
        bar.setData(data);
        bar.editStart();
        // Removed again in onDestroyView to match this registration.
        data.addPropertyChangeListener("edit_guide", editGuideChangeListener);

        FrameLayout tipLayout = (FrameLayout) v.findViewById(R.id.tip);
        // The tip starts at the item's start position, truncated to whole pixels.
        int leftMargin = (int) data.getStart();
        int  maxWidth = dialog.getResources().getDisplayMetrics().widthPixels;
        TextView textView = (TextView) tipLayout.findViewById(R.id.tip_text);
        ImageView anchor = (ImageView) tipLayout.findViewById(R.id.tip_anchor);
        // Centre band of screen width/2 plus or minus 30dp; with a width of 1080 at density 3,
        // this is 450 to 630.
        int start = maxWidth / 2 -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30,dialog.getResources().getDisplayMetrics());
        int end = maxWidth / 2 + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30, dialog.getResources().getDisplayMetrics());
        // Left of the band, the balloon extends rightward from the start point.
        if (leftMargin < start) {
            anchor.setImageResource(R.drawable.balloon_tip_anchor_top_right);
        } else if (leftMargin > end) {
            anchor.setImageResource(R.drawable.balloon_tip_anchor_top_left);
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) anchor.getLayoutParams();
            lp1.gravity = Gravity.RIGHT ;
            tipLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            int w = tipLayout.getMeasuredWidth();
            leftMargin = leftMargin - w;
        } else {
            anchor.setImageResource(R.drawable.balloon_qupai_tip_anchor_top);
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) anchor.getLayoutParams();
            lp1.gravity = Gravity.CENTER_HORIZONTAL ;
            tipLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            int w = tipLayout.getMeasuredWidth();
            leftMargin = leftMargin -(int)(w / 2);
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tipLayout.getLayoutParams();
        textView.setText(R.string.qupai_diy_guide_tip_timeline);
        // The margin is set before v is added to the container, so the first layout pass uses it.
        lp.leftMargin = leftMargin;
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(positiveClick != null){
                    positiveClick.onClick(v);
                }
            }
        });
        container.addView(v);


    }

    private final PropertyChangeListener editGuideChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            // A false new value means editing in the guide is over, and it triggers the positive
            // click with a null view.
            final boolean isCompleted = (boolean)event.getNewValue();
            if(!isCompleted ) {
                if (positiveClick != null) {
                    positiveClick.onClick(null);
                }
            }
        }
    };

    @Override
    public void onStart(DialogFragment dialog) {

    }

    @Override
    public void onStop(DialogFragment dialog) {

    }

    @Override
    public void onDestroyView(DialogFragment dialog, FrameLayout container) {
        bar.clearListener();
        data.removePropertyChangeListener("edit_guide",editGuideChangeListener);
    }
}

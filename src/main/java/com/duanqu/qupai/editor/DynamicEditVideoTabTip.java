/*
 * Shows a text balloon above one of the editor's tabs as a full-screen, input-less dialog, placed
 * from the top, left (tab index), height and text arguments that newInstance stores. onCreateView
 * measures the text and sets the balloon's top margin. It then either centres the balloon and
 * slides its pointer to the tab, or shifts the balloon itself, depending on the line count and the
 * room available. The balloon bobs up and down, the dialog dismisses itself when the animation
 * ends, and the dismissal is passed on to any listener set through setmOnDismissListener.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

public class DynamicEditVideoTabTip extends DialogFragment {

    public static final int CHANGE_OVERLAYBATCH_TIP = 5;

    public static final String KEY_LEFT = "left";
    public static final String KEY_TOP = "top";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_TEXT = "text";
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * left is read back as a tab index: 0, 1 and 2 select the first three tabs, and any other
     * value selects the right-hand position.
     */
    public static DynamicEditVideoTabTip newInstance(int top, int left, int height,String text) {
        DynamicEditVideoTabTip tip = new DynamicEditVideoTabTip();
        Bundle args = new Bundle();
        args.putInt(KEY_LEFT, left);
        args.putInt(KEY_TOP, top);
        args.putInt(KEY_HEIGHT, height);
        args.putString(KEY_TEXT, text);
        tip.setArguments(args);
        return tip;
    }

    public void setmOnDismissListener(
            DialogInterface.OnDismissListener mOnDismissListener) {
        this.mOnDismissListener = mOnDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // STYLE_NO_INPUT keeps the tip window from receiving input.
        setStyle(STYLE_NO_INPUT, R.style.Theme_Dialog_Overlay_Fullscreen);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //获取textView的布局
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.balloon_tip_qupai_tab_new, null);
        //获取textView
        TextView tip_text = (TextView) view.findViewById(R.id.tip_text);
        //设置textView的文字
        tip_text.setText(getArguments().getString(KEY_TEXT));
        View tip = view.findViewById(R.id.tip);
        View anchor = view.findViewById(R.id.tip_anchor);
        //获取left
        int mLeft = getArguments().getInt(KEY_LEFT);
        int mTop = getArguments().getInt(KEY_TOP);
        int mHeight = getArguments().getInt(KEY_HEIGHT);

        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 342, getResources().getDisplayMetrics());
        int textW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 312, getResources().getDisplayMetrics());

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
        String text = getArguments().getString(KEY_TEXT);
        // Text wraps at its natural width or at 312dp, whichever is smaller, so a short label
        // stays on one line.
        float dTextWidth = StaticLayout.getDesiredWidth(text, tip_text.getPaint());
        StaticLayout layout1 = TextDynamicLayout.generateStaticLayout(text, tip_text.getPaint(), (int) Math.min(dTextWidth, textW), Layout.Alignment.ALIGN_CENTER, 1f, 0, true);

        // Lifts the balloon by the given height plus the text's own height; for example, top 1000,
        // height 120 and a 60-pixel text block give a margin of 820.
        lp.topMargin = mTop - mHeight - layout1.getHeight();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Left edge of a centred 342dp balloon; on a 1080-pixel screen at density 3 this is (1080
        // - 1026) / 2 = 27.
        int left = (int) ((screenWidth - maxWidth)/2f);

        LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) anchor.getLayoutParams();
        // Each tab is taken as 75dp wide, so tab i is centred at step * (i + 0.5).
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
       int lines =  layout1.getLineCount();
        // Wrapped text: the balloon is fixed at 342dp and centred, so the pointer moves to the tab
        // centre, measured from the balloon's own left edge.
        if(lines > 1){
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.width =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 342, getResources().getDisplayMetrics());
            if(mLeft == 0){
                alp.gravity = Gravity.LEFT;
                // At density 3 the step is 225, so tab 0 puts the pointer at 112 - 27 minus the
                // pointer width.
                alp.leftMargin = (int) (step * 0.5) - left -anchor.getWidth();
            } else if (mLeft == 1) {
                alp.gravity = Gravity.LEFT;
                alp.leftMargin = (int) (step * 1.5) - left -anchor.getWidth();
            } else if(mLeft == 2){
                alp.gravity = Gravity.LEFT;
                alp.leftMargin = (int) (step * 2.5) - left -anchor.getWidth();
            }else {
                alp.gravity = Gravity.RIGHT;
                alp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, getResources().getDisplayMetrics());
            }
        }else{
            // Single line: the balloon width is the text width plus 30dp.
            float textWidth = layout1.getWidth() + (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            if(mLeft == 0){
                // If half the balloon is wider than the distance from the screen edge to the tab
                // centre, centring it on the tab would push it off the edge, so the balloon keeps
                // its layout position and only the pointer moves; otherwise the balloon is shifted
                // so that its centre sits over the tab.
                if(textWidth/2f > step/2f){
                    alp.gravity = Gravity.LEFT;
                    alp.leftMargin = (int) (step * 0.5) - anchor.getWidth();
                }else{
                    lp.leftMargin = (int) (step/2f - textWidth/2f);
                }
            } else if (mLeft == 1) {
                if(textWidth/2f > step * 1.5){
                    alp.gravity = Gravity.LEFT;
                    alp.leftMargin = (int) (step * 1.5) - anchor.getWidth();
                }else{
                    // Example at density 3: a 300-pixel balloon over tab 1 gets a left margin of
                    // 337.5 - 150, truncated to 187.
                    lp.leftMargin = (int) (step * 1.5 - textWidth/2f);
                }
            } else if (mLeft == 2){
                if(textWidth/2f > step * 2.5){
                    alp.gravity = Gravity.LEFT;
                    alp.leftMargin = (int) (step * 2.5) - anchor.getWidth();
                }else{
                    lp.leftMargin = (int) (step * 2.5 - textWidth/2f);
                }
            } else {
                // The last case mirrors the others from the right edge, with half a step as the
                // tab centre's distance from that edge.
                lp.gravity = Gravity.RIGHT;
                if(textWidth/2f > step * 0.5){
                    alp.gravity = Gravity.RIGHT;
                    alp.rightMargin = (int) (step * 0.5) - anchor.getWidth();
                }else{
                    lp.rightMargin = (int) (step * 0.5 - textWidth/2f);
                }
            }
        }
        setCancelable(true);
        startAnimation(tip);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mOnDismissListener != null){
            mOnDismissListener.onDismiss(dialog);
        }
    }

    private void startAnimation(View view){
        // Moves the view from 50 pixels above its place down to it over one second; a repeat count
        // of 6 in REVERSE mode gives seven passes, about seven seconds, ending at rest.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, -50.0f, 0.0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(6);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        view.setAnimation(translateAnimation);
        translateAnimation.start();
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                DynamicEditVideoTabTip.this.dismiss();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        // Lays the window out over the whole display, ignoring system decorations, and sizes it to
        // the display, so the margins set in onCreateView are measured from the display's corner.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        DisplayMetrics metrics = getView().getResources().getDisplayMetrics();
        window.setLayout(metrics.widthPixels, metrics.heightPixels);
        super.onStart();
    }
}

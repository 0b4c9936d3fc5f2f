/*
 * Shows a balloon tip near an anchor point and dismisses itself when its bounce animation
 * finishes. newInstance stores the anchor's top, left and height in the arguments. onCreateView
 * places the balloon above the anchor using the measured height of the tip text. onStart stretches
 * the dialog window over the whole display so those margins are measured from its corner.
 * STYLE_NO_INPUT keeps the window from taking touch input, and an optional dismiss listener is
 * told when the tip closes.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

public class DynamicChangeBatchTip extends DialogFragment {
    public static final int CHANGE_OVERLAYBATCH_TIP = 5;
    public static final String KEY_LEFT = "left";
    public static final String KEY_TOP = "top";
    public static final String KEY_HEIGHT = "height";
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * The values go into the arguments bundle rather than fields so they survive fragment
     * recreation; note that the parameter order is top, left, height.
     */
    public static DynamicChangeBatchTip newInstance(int top, int left, int height) {
        DynamicChangeBatchTip tip = new DynamicChangeBatchTip();

        Bundle args = new Bundle();
        args.putInt(KEY_LEFT, left);
        args.putInt(KEY_TOP, top);
        args.putInt(KEY_HEIGHT, height);
        tip.setArguments(args);

        return tip;
    }

    public void setmOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
        this.mOnDismissListener = mOnDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it is in place when the dialog is built.
        setStyle(DialogFragment.STYLE_NO_INPUT, com.duanqu.qupai.recorder.R.style.Theme_Dialog_Overlay_Fullscreen);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), com.duanqu.qupai.recorder.R.layout.balloon_tip_qupai_diy_batch, null);
        TextView tip_text = (TextView) view.findViewById(com.duanqu.qupai.recorder.R.id.tip_text);
        tip_text.setText(com.duanqu.qupai.recorder.R.string.qupai_diy_guide_tip_batch);
        View tip = view.findViewById(com.duanqu.qupai.recorder.R.id.tip);
        int mLeft = getArguments().getInt(KEY_LEFT);
        int mTop = getArguments().getInt(KEY_TOP);
        int mHeight = getArguments().getInt(KEY_HEIGHT);
        // The balloon is 150 dp wide, and its text is measured at 120 dp so it wraps inside the
        // balloon.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        int textW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
        // The text is laid out at 120 dp to learn its height before drawing. That lets the top
        // margin become top − height − text height, so for example 800 − 60 − 90 gives 650,
        // placing the balloon above the anchor.
        StaticLayout layout1 = TextDynamicLayout.generateStaticLayout(tip_text.getText(), tip_text.getPaint(), textW, Layout.Alignment.ALIGN_CENTER, 1F, 0, true);
        lp.topMargin = mTop - mHeight - layout1.getHeight();
        // Left positions under 20 px shift the balloon 10 dp to the right; all others shift it 10
        // dp to the left.
        if (mLeft < 20) {
            lp.leftMargin = mLeft + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        } else {
            lp.leftMargin = mLeft - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        }
        lp.width = width;
        setCancelable(true);
        startAnimation(tip);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (null != mOnDismissListener) mOnDismissListener.onDismiss(dialog);
    }

    private void startAnimation(View view) {
        // Slides down from 50 px above to rest in one second. Six reverse repeats make seven
        // passes, about seven seconds, ending on a forward pass at the resting position.
        // onAnimationEnd then dismisses the tip.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -50f, 0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(6);
        // 重启动画类型：RESTART：重头开始播放，REVERSE：动画结束时反向播放
        translateAnimation.setRepeatMode(Animation.REVERSE);
        view.setAnimation(translateAnimation);
        translateAnimation.start();
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            /**
             * 重复结束后关闭提示框
             * @param animation 动画对象
             */
            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });

    }

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        // FLAG_LAYOUT_IN_SCREEN, with the decor inset flag cleared, lets the window cover the full
        // display. The window is sized to the display metrics before the superclass starts it.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        DisplayMetrics metrics = getView().getResources().getDisplayMetrics();
        window.setLayout(metrics.widthPixels, metrics.heightPixels);
        super.onStart();
    }

}

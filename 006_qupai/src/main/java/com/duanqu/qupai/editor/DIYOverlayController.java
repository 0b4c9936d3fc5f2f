/*
 * Builds and drives one on-screen overlay for a DIY asset described by a DynamicImage. The
 * constructor picks a text-only preview layout or an editable layout with playback. It scales the
 * asset's 640-unit design sizes to the screen width and, for type 0 assets, builds the styled text
 * layer. It then places the content with margins, adds the view to the parent and, in the editable
 * case, loads the asset's animation blocks into an AnimPlayerView. After that, start and pause
 * drive both the player and a 100 ms poller that shows the text only while the player position
 * lies inside the text window [textBegin, textEnd]. initAnimationTime fits that window to a
 * playback range, and the remaining methods forward text, color, typeface and stacking calls to
 * the text layer or the overlay view.
 */
package com.duanqu.qupai.editor;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.player.play.AnimPlayerView;
import com.duanqu.qupai.player.play.AnimationBlock;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.AbstractEditOverlay;
import com.duanqu.qupai.widget.EditImageWithPlay;
import com.duanqu.qupai.widget.TextOnlyEditOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as its overlay view's gesture tracker; both tracker callbacks do nothing here.
 */
public class DIYOverlayController implements AbstractEditOverlay.GestureTracker {

    private final AbstractEditOverlay view;
    private TextDynamicLayout1 text;
    private View cancel;
    private View trans;
    private View textEdit;
    private AnimPlayerView animation;
    private String uri;
    private TextView content_text;
    private DynamicImage data;
    private boolean isTextOnly;
    private ViewGroup root;
    private OnCancelListener cancelListener;
    private FontManager fontManager;

    /**
     * 初始化预览的覆盖层
     */
    public DIYOverlayController(final ViewGroup parent, FontManager fontManager, DynamicImage data, long assetId,
                                String contentURIString, final int screenWidthPx) {
        // Preview form: no cancel listener, no initial text, the asset's own colors, not land edit
        // mode and not mirrored.
        this(parent, fontManager, null, data, assetId, contentURIString, null, data.getTextColor(), data.getTextStrokeColor(),
                screenWidthPx, false, false);
    }

    public DIYOverlayController(final ViewGroup parent, FontManager fontManager, OnCancelListener listener, DynamicImage data,
                                long assetId, String contentURIString, String text_content,
                                int textColor, int strokeColor, final int screenWidthPx, boolean isLandEditMode, boolean isMirror) {

        // 判断是否是预览, 非预览的view跟预览是不一样的
        isTextOnly = data.type == 0
                && TextUtils.equals(data.n, "text_sample");
        cancelListener = listener;
        if (isTextOnly) {//预览控件时
            // The text-only preview and the editable overlay use different layouts and classes;
            // later code casts view to EditImageWithPlay only when isTextOnly is false.
            view = (TextOnlyEditOverlay) FontUtil.applyFontByInflate(parent.getContext(),
                    R.layout.qupai_textonly_overlay, null, false);
        } else {
            view = (EditImageWithPlay) FontUtil.applyFontByInflate(parent.getContext(),
                    R.layout.qupai_edittext_overlay, null, false);
        }
        view.setTracker(this);

        this.root = parent;
        cancel = view.findViewById(R.id.btn_edit_overlay_cancel);
        trans = view.findViewById(R.id.btn_edit_overlay_transform);
        textEdit = view.findViewById(R.id.btn_edit_overlay_text);
        // The transform and text-edit buttons are hidden in every mode; the cancel button shows
        // only in land edit mode, where it forwards clicks to the optional listener.
        textEdit.setVisibility(View.GONE);
        trans.setVisibility(View.GONE);
        cancel.setVisibility(isLandEditMode ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
        this.data = data;//数据接口类
        this.uri = contentURIString;
        view.setTag(this);
        // Land edit mode starts inactive, and all other modes start activated.
        view.setActivated(!isLandEditMode);

        int dw = 0;//原始数据见得宽高
        int dh = 0;
        // Asset sizes are in a 640-unit design space scaled to screenWidthPx; e.g. data.w 320 on a
        // 1080 px screen gives dw 540.
        dw = (int) ((data.w / 640f) * screenWidthPx);
        dh = (int) ((data.h / 640f) * screenWidthPx);

        if (data.type == 0) {
            // A typeface registered for assetId takes priority; otherwise the asset's font name is
            // loaded through TypefaceCache, with "SentyTEA" mapped to its "-Regular" name.
            Typeface typeface = fontManager.getTypeface(view.getContext(), assetId);//根据ID特殊处理字体

            if (typeface == null) {
                String tFont = data.tFont;
                if (TextUtils.equals("SentyTEA", tFont)) {
                    tFont = "SentyTEA-Regular";
                }
                typeface = TypefaceCache.load(view.getContext(), tFont);
            }
            //单纯文字类型,所有类容都应该能够设置。
            if (isTextOnly) {
                content_text = (TextView) view.getContentView();
            } else {
                content_text = (TextView) view.findViewById(R.id.content_text);
            }

            //创建结构化文字
            float mStrokeWidth = data.strokeWidth / 640f * screenWidthPx;
            int dStrokeColor = 0;
            // A zero scaled stroke width forces stroke color 0, whatever stroke color the asset
            // has.
            if (mStrokeWidth == 0) {
                dStrokeColor = 0;
            } else {
                dStrokeColor = data.getTextStrokeColor();
            }

            text = new TextDynamicLayout1(content_text, typeface, data.getTextColor(), textColor,
                    dStrokeColor, strokeColor,
                    mStrokeWidth, data.tAngle, data.tSize, isTextOnly);

            text.setVisibility(View.VISIBLE);
            // Explicit text_content wins; without it the editable overlay shows the asset's pText,
            // while the text-only preview stays empty.
            if (TextUtils.isEmpty(text_content)) {
                if (!isTextOnly) {
                    text.setText(data.pText);
                }
            } else {
                text.setText(text_content);
            }

            if (!isTextOnly) { // 编辑文字时 textOlnyView不进行此操作
                float mWidth = data.tWidth / 640f * screenWidthPx;
                float mHeight = data.tHeight / 640f * screenWidthPx;
                float mLeft = data.tLeft / 640f * screenWidthPx;
                float mTop = data.tTop / 640f * screenWidthPx;
                // tLeft and tTop are the centre of the text box, so half the box size is
                // subtracted to get insets from each content edge; e.g. dw 540, mWidth 200 and
                // mLeft 270 give left 170 and right 540 - (270 + 100) = 170.
                int left = (int) (mLeft - mWidth / 2f);
                int top = (int) (mTop - mHeight / 2f);
                int right = (int) (dw - (mLeft + mWidth / 2f));
                int bottom = (int) (dh - (mTop + mHeight / 2f));
                text.setmWidth((int) mWidth);
                text.setmHeight((int) mHeight);
                text.setmTop(top);
                text.setmLeft(left);
                text.setmRight(right);
                text.setmBottom(bottom);
            }

        } else if (data.type == 1) {
            // 动画类型
        } else if (data.type == 2) {

        }

        AbstractEditOverlay.LayoutParams lp = (AbstractEditOverlay.LayoutParams) view.getContentView().getLayoutParams();
        // data.x is the content's horizontal centre, so half the scaled width is subtracted; e.g.
        // x 320 and dw 540 on 1080 px give leftMargin 540 - 270 = 270.
        int leftMargin = (int) (data.x / 640f * screenWidthPx - dw / 2);
        int topmargin = screenWidthPx - dh;

        if (!isTextOnly) {
            ((EditImageWithPlay) view).setContent_width(dw);
            ((EditImageWithPlay) view).setContent_height(dh);
        }

        lp.leftMargin = leftMargin;
        lp.topMargin = topmargin;
        lp.gravity = Gravity.BOTTOM;
        view.reset();

        root.addView(view);

        // The text window is converted from the asset's seconds to milliseconds; initAnimationTime
        // may later stretch it or replace it.
        textBegin = (long) (data.tBegin * 1000);
        textEnd = (long) (data.tEnd * 1000);

        if (!isTextOnly) {
            animation = (AnimPlayerView) view.getContentView().findViewById(R.id.content_animation);

            List<AnimationBlock> blocks = new ArrayList<>();

            // Each FrameTime becomes an AnimationBlock, with all four times converted from seconds
            // to milliseconds.
            for (FrameTime time : data.timeArry) {
                AnimationBlock block = new AnimationBlock((long) (time.beginTime * 1000),
                        (long) (time.endTime * 1000),
                        (long) (time.minTime * 1000),
                        (long) (time.maxTime * 1000),
                        time.shrink);
                blocks.add(block);
            }
            Log.d("DURATION", "init duration : " + (long) (data.du * 1000));
            animation.setAnimationBlocks(blocks);
            animation.setDefaltDuration((long) (data.du * 1000));
            // Plays the whole asset duration from 0; e.g. du 2.5 gives 0 to 2500 ms.
            animation.setPlayTime(0l, (long) (data.du * 1000));
            animation.setAnimationPath(contentURIString);
            animation.setPreview(false);
        }

        // animation stays null in the text-only preview, so mirroring applies only to the parts
        // that were built.
        if (animation != null){
            animation.setMirror(isMirror);
        }

        if (text != null) {//是否开启镜像
            text.setMirror(isMirror);
        }
        // isTextStop starts true, so this call posts the visibility poller right away.
        startTextAnimation();

    }


    public boolean isTextOnly() {
        return isTextOnly;
    }

    public interface OnCancelListener {
        void onCancel();
    }


    @Override
    public void onMove(AbstractEditOverlay view) {
    }

    @Override
    public void onRotate(AbstractEditOverlay view) {


    }

    /**
     * 更新文字
     */
    public void setText(String value) {
        if (text == null) {
            return;
        }
        text.setText(value);
    }

    /**
     * 更新文字颜色
     */
    public void setTextColor(int color) {
        text.setTextColor(color);
    }


    /**
     * 更新描边颜色
     */
    public void setTextStrokeColor(int color) {
        if (text == null) {
            return;
        }
        text.setTextStrokeColor(color);
    }


    public int getTextStrokeColor() {
        if (text == null) {
            return 0;
        }
        return text.getTextStrokeColor();
    }

    /**
     * 更新文字字体
     */
    public void setTextTypeface(Typeface typeface) {
        if (text != null){
            text.setTypeface(typeface);
        }
    }

    public Typeface getTypeface() {
        if (text != null){
            return text.getTypeface();
        }
        return null;
    }


    public TextView getContentTextView() {
        return content_text;
    }

    /**
     * 置于底层
     */
    public void moveToBottom() {
        view.moveToBottom();
    }

    /**
     * 置于顶层
     */
    public void moveToTop() {
        view.moveToTop();
    }

    /**
     * 恢复到居中位置
     */
    public void moveToMiddle() {
    	view.resore();
    }

    /**
     * 将内容索引返回
     */
    public String getContentUri() {
        return uri;
    }

    /**
     * 判断坐标是否落在内容区域内
     */
    public boolean contentContains(float x, float y) {
        return view.contentContains(x, y);
    }

    /**
     * 设置激活状态
     */
    public void setActivated(boolean isActivation) {
        view.setActivated(isActivation);
    }


    /**
     * With no text layer the result is ""; with empty text, the text-only preview returns "" and
     * the editable overlay falls back to the asset's pText.
     */
    public CharSequence getText() {
        if (text == null) {
            return "";
        }
        if (isTextOnly) {//如果是textOnly预览时，空值返回“”，非控制预览--空值返回动态库中的值
            if (TextUtils.isEmpty(text.getText())) {
                return "";
            }
            return text.getText();
        } else {
            if (TextUtils.isEmpty(text.getText())) {
                return data.pText;
            }
            return text.getText();
        }
    }

    public int getTextColor() {
        if(text == null){
            return 0;
    }
        return text.getTextColor();
    }

    public View getView() {
        return view;
    }


    public void initAnimationTime(long playStartTime, long playEndTime) {

        Log.d("TEXTANIMATION", "startAnimation : " + playStartTime + " end : " + playEndTime);
        this.startTime = playStartTime;
        this.endTime = playEndTime;

        // If the range is at least the asset duration less 10 ms, textEnd grows by the difference;
        // otherwise the window becomes 0 to duration. E.g. with an asset of 3000 ms, a range of
        // 5000 ms adds 2000 to textEnd, and a range of 2000 ms gives 0 to 2000.
        long duration = this.endTime - this.startTime;
        long dataDuration = (long) (data.du * 1000);
        if (duration >= (dataDuration - 10)) {
            this.textEnd += (duration - dataDuration);
        } else {
            this.textBegin = 0;
            this.textEnd = duration;
        }

    }


    private long startTime;
    private long endTime;

    public void pause() {
        if (animation != null) {
            animation.pause();
        }
        // Pausing also cancels the poller, so text visibility stops updating until start.
        stopTextAnimation();
    }

    public void start() {
        if (animation != null) {
            animation.start();
        }
        startTextAnimation();
    }

    private long textBegin;
    private long textEnd;
    public void startTextAnimation() {

        if (text == null) {
            return;
        }

        // Posts only from the stopped state, so repeated calls never queue a second poller;
        // removeCallbacks first drops any run still pending.
        if (isTextStop) {
            isTextStop = false;
            view.removeCallbacks(textAnimation);
            view.post(textAnimation);
        }

    }

    public void stopTextAnimation() {
        // The flag also makes any run that is already queued return at once.
        isTextStop = true;
        view.removeCallbacks(textAnimation);
    }

    private boolean isTextStop = true;

    private Runnable textAnimation = new Runnable() {
        @Override
        public void run() {
            if (isTextStop) {
                return;
            }

            long current = getCurrentPosition();
            // -1 means there is no player, as in the text-only preview; visibility is then left
            // unchanged, but polling still repeats every 100 ms while started.
            if (current != -1) {
                // Both ends are inclusive; e.g. with a window of 0 to 2000, position 2000 still
                // shows the text.
                if (current >= textBegin && current <= textEnd) {
                    text.setVisibility(View.VISIBLE);
                }else {
                    text.setVisibility(View.GONE);
                }
            }

            view.postDelayed(this, 100);
        }
    };

    public long getCurrentPosition() {
        if (animation != null) {
            // Returns the player's position, or -1 when no player was built.
            return animation.getCurrentPosition();
        }
        return -1;
    }
}

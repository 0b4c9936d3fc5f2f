/*
 * Manages one overlay in the video editor, either an animated sticker with a caption or a
 * text-only caption, built from a DynamicImage description. Subclasses inflate the overlay view
 * and choose its typeface, while this base wires the view to an AnimPlayerView and a TextLayout.
 * Sizes and positions in the data are scaled from a 640-unit reference to the screen width.
 * initData must run before the other init methods, because they read data, isTextOnly and
 * isMirror. Several public accessors return early or return 0 or null until a text layout exists.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.player.play.AnimPlayerView;
import com.duanqu.qupai.player.play.AnimationBlock;
import com.duanqu.qupai.player.play.AnimationPlayer;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.widget.AbstractEditOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class OverlayController {

    protected TextView textview;
    protected AnimPlayerView animation;
    protected TextLayout text;
    protected AbstractEditOverlay view;

    protected Context context;
    protected String uri;
    protected DynamicEditBar bar;
    protected boolean isTextOnly;
    protected boolean isMirror;
    protected DynamicImage data;
    /**
     * Begin and end text times from data, multiplied by 1000 and truncated to long.
     */
    protected long textBegin;
    protected long textEnd;
    /**
     * Screen width in pixels, fixed at construction. It is the scale used to convert the data's
     * 640-based coordinates.
     */
    protected int width;
    protected long startTime;
    protected long endTime;
    //关键帧动画及贴纸的id
    protected long id;
    protected long fontId;
    //添加时截取的视频时间
    protected long addTime;
    public OverlayController(Context context) {
        this.context = context;
        width = context.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Must run first. A null data throws here when tBegin is read.
     */
    protected void initData(DynamicImage data, long id, long fontId, String uri, boolean isTextOnly, boolean isMirror) {
        this.isTextOnly = isTextOnly;
        this.isMirror = isMirror;
        this.id = id;
        this.fontId = fontId;
        this.data = data;
        this.uri = uri;
        textBegin = (long) (data.tBegin * 1000);
        textEnd = (long) (data.tEnd * 1000);
    }

    protected abstract void inflatRootView();

    /**
     * inflatRootView must assign view. In text-only mode the content view itself is the TextView.
     * Otherwise the TextureView inside it drives the animation, and a separate TextView holds the
     * caption.
     */
    protected void initView() {
        inflatRootView();
        if (isTextOnly) {
            textview = (TextView) view.getContentView();
        } else {
            animation = new AnimPlayerView((TextureView) view.getContentView().findViewById(R.id.content_animation));
            textview = (TextView) view.findViewById(R.id.content_text);
        }
    }

    /**
     * Needs initView to have run in non-text-only mode, or animation is null. Each FrameTime
     * becomes a block, with its begin, end, min and max times each multiplied by 1000. The play
     * range runs from 0 to the same scaled du that is set as the default duration.
     */
    protected void initAnimationPlayer(String mAnimationPath, AnimationPlayer.VideoPlay listener) {

        List<AnimationBlock> mblocks = new ArrayList<>();
        for (FrameTime frameTime : data.timeArry) {
            AnimationBlock block = new AnimationBlock((long) ((frameTime.beginTime) * 1000.0), (long) (frameTime.endTime * 1000.0), ((long) (frameTime.minTime * 1000.0)), (long) (frameTime.maxTime * 1000.0), frameTime.shrink);
            mblocks.add(block);
        }
        animation.setAnimationBlocks(mblocks);
        // 关键帧动画默认的持续时间
        animation.setDefaltDuration((long) (data.du * 1000));
        animation.setPlayTime(0, (long) (data.du * 1000));
        animation.setAnimationPath(mAnimationPath);
        animation.setPreview(false);
        animation.setOnVideoPlayListener(listener);
        animation.setMirror(isMirror);
    }

    /**
     * The parameters are the container size and shadow the screen-width field. For example, with a
     * 1080 screen and tWidth = tLeft = 320, targetWidth = 540 and left = 540. That gives
     * leftPadding 540 - 270 = 270, and for a 1080-wide container the right padding is 1080 - 810 =
     * 270. tLeft and tTop act as the box centre.
     */
    protected void initTextParams(int width, int height) {
        float targetWidth = data.tWidth / 640.f * this.width;
        float tHeight = data.tHeight / 640.f * this.width;
        float left = data.tLeft / 640.f * this.width;
        float top = data.tTop / 640.f * this.width;
        int leftPadding = (int) (left - targetWidth / 2);
        int topPadding = (int) (top - tHeight / 2);
        int rightPadding = (int) (width - (left + targetWidth / 2));
        int bottomPadding = (int) (height - (top + tHeight / 2));
        text.setTextWidth((int) targetWidth);
        text.setTextHeight((int) tHeight);
        text.setTextTop(topPadding);
        text.setTextLeft(leftPadding);
        text.setTextRight(rightPadding);
        text.setTextBottom(bottomPadding);
    }

    protected abstract Typeface initTypeface();

    /**
     * A stroke width of zero forces the data stroke color to 0. needEdit picks TextDynamicLayout1
     * instead of TextDynamicLayout. If text is empty, a text-only overlay stays blank while a
     * sticker shows data.pText. If a subclass's setTextOnDIYOverlay throws IOException, the plain
     * text is set directly instead.
     */
    protected void initTextLayout(String text, int color, int strokColor, boolean needEdit) {
        float textStrokeWidth = data.strokeWidth / 640.f * this.width;
        int strokecolor = textStrokeWidth == 0 ? 0 : data.getTextStrokeColor();
        if (needEdit) {
            this.text = new TextDynamicLayout1(textview, initTypeface(), data.getTextColor(), color,
                    strokecolor, strokColor, textStrokeWidth, data.tAngle,  data.tSize,isTextOnly);
        } else {
            this.text = new TextDynamicLayout(textview, initTypeface(), data.getTextColor(), color,
                    strokecolor, strokColor, textStrokeWidth, data.tAngle, data.tSize, isTextOnly);
        }
        this.text.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(text)) {
            if (!isTextOnly) {
                try {
                    setTextOnDIYOverlay(data.pText);
                } catch (IOException e) {
                    this.text.setText(data.pText);
                    e.printStackTrace();
                }
            }
        } else {
            try {
                setTextOnDIYOverlay(text);
            } catch (IOException e) {
                this.text.setText(text);
                e.printStackTrace();
            }
        }
        this.text.setMirror(isMirror);
    }

    /**
     * Hook for subclasses. The default never throws.
     */
    protected void setTextOnDIYOverlay(String content) throws IOException {
        text.setText(content);
    }


    /**
     * Stores only addTime. id is unchanged.
     */
    public void setIdAndTime(long addTime) {
        this.addTime = addTime;
    }

    public boolean getMirror() {
        return isMirror;
    }

    public long getId() {
        return id;
    }

    public long getAddTime() {
        return addTime;
    }

    public DynamicEditBar getBar() {
        return bar;
    }

    public boolean isTextOnly() {
        return isTextOnly;
    }

    public void setText(String text) {
        if (this.text == null) return;
        this.text.setText(text);

    }

    /**
     * Unlike the neighbouring setters there is no null check, so initTextLayout must have run.
     */
    public void setTextColor(int color) {
        text.setCurrentColor(color);
    }

    public void setTextStrokeColor(int color) {
        if (text == null) return;
        text.setTextStrokeColor(color);
    }

    public int getTextStrokeColor() {
        if (text == null) return 0;
        return text.getTextStrokeColor();
    }

    public void setTextTypeface(Typeface typeface) {
        if (text != null) {
            text.setTypeface(typeface);
        }
    }

    public Typeface getTypeface() {
        if (text != null) {
            return text.getTypeface();
        }
        return null;
    }

    public String getContentUri() {
        return uri;
    }

    public boolean contentContains(float x, float y) {
        return view.contentContains(x, y);
    }

    public void setActivated(boolean activated) {
        view.setActivated(activated);
    }

    /**
     * For a text-only overlay, empty text yields null. A sticker falls back to its placeholder
     * pText.
     */
    public CharSequence getText() {
        if (text == null) return null;
        if (isTextOnly) {
            if (TextUtils.isEmpty(text.getText())) return null;
            return text.getText();
        }
        if (TextUtils.isEmpty(text.getText())) {
            return data.pText;
        }
        return text.getText();
    }

    public int getTextColor() {
        if (text == null) return 0;
        return text.getTextColor();
    }

    public View getView() {
        return view;
    }
}

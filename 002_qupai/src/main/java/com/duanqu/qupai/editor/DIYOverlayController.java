/*
 * Builds one overlay view from a DynamicImage description, scales every position and size from a
 * 640-unit design canvas to the given pixel width, and adds the view to the parent. The
 * constructor chooses either the text-only layout or the image-with-play layout. When data.type is
 * 0 it sets up the text layout. It then positions the content with margins and bottom gravity, and
 * for non-text-only overlays it loads the frame timing into the animation player. Afterwards the
 * controller forwards text, colour, typeface and stacking calls to the text layout or the overlay
 * view, and start and pause drive the player.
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
 * Registers itself as its own overlay's gesture tracker; both tracker callbacks are empty.
 */
public class DIYOverlayController implements AbstractEditOverlay.GestureTracker{
    private final View cancel;
    private final View trans;
    private final View textEdit;
    private final AbstractEditOverlay view;

    public interface OnCancelListener {
        void onCancel();
    }

    private boolean isTextOnly;
    private ViewGroup root;

    private TextView content_text;
    private TextDynamicLayout1 text;
    private AnimPlayerView animation;

    private OnCancelListener cancelListener;

    private DynamicImage data;
    private String uri;

    private long textBegin;
    private long textEnd;
    private FontManager fontManager;

    public boolean isTextOnly() {
        return isTextOnly;
    }

    private long startTime;
    private long endTime;

    /**
     * Delegates with no cancel listener, no previous text, colours taken from data, no frame and
     * no mirroring. data must not be null, because its colours are read before delegation.
     */
    public DIYOverlayController(ViewGroup parent, FontManager fontManager, DynamicImage data, long fontId,
                                String uri, int width, boolean isTextOnly) {
        this(parent, fontManager, null, data, fontId, uri, null,
                data.getTextColor(),data.getTextStrokeColor(), width,false,isTextOnly,false);
    }

    public DIYOverlayController(ViewGroup parent, FontManager fontManager,OnCancelListener l, DynamicImage data, long fontId,
                                String uri, String lastText,int textColor, int textStorkeColor, int width, boolean hasFrame,boolean isTextOnly,
                                boolean isMirror) {
        this.isTextOnly = isTextOnly;
        cancelListener = l;
        if(isTextOnly){
            this.view = (TextOnlyEditOverlay)FontUtil.applyFontByInflate(parent.getContext(), R.layout.qupai_textonly_overlay,null,false);
        }else {
            this.view = (EditImageWithPlay) FontUtil.applyFontByInflate(parent.getContext(), R.layout.qupai_edittext_overlay, null, false);
        }
        view.setTracker(this);
        root = parent;
        cancel = view.findViewById(R.id.btn_edit_overlay_cancel);
        trans = view.findViewById(R.id.btn_edit_overlay_transform);
        textEdit = view.findViewById(R.id.btn_edit_overlay_text);
        // The transform and text-edit buttons are always hidden; the cancel button shows only when
        // hasFrame is true.
        textEdit.setVisibility(View.GONE);
        trans.setVisibility(View.GONE);
        cancel.setVisibility(hasFrame ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null)
                    cancelListener.onCancel();

            }
        });
        this.data = data;
        this.uri = uri;
        view.setTag(this);
        // An overlay without a frame starts activated; one with a frame starts inactive.
        view.setActivated(!hasFrame);
        // sizes in the data are given for a 640-wide canvas
        int dw = (int) (data.w / 640f * width);
        // Height is also scaled by width, not by a height. With data.w 320, data.h 160 and width
        // 1280, dw is 640 and dh is 320.
        int dh = (int) (data.h / 640f * width);
        // Only type 0 builds a text layout. For any other type, text and content_text stay null,
        // so the text setters below return early and the getters return 0 or null.
        if (data.type == 0) {

            // A typeface registered for fontId takes priority; otherwise the font named in the
            // data is loaded by name, with "SentyTEA" mapped to "SentyTEA-Regular".
            Typeface typeface = fontManager.getTypefaceByFont(fontId);

            if (typeface == null) {
                String font = data.tFont;

                if (TextUtils.equals("SentyTEA",data.tFont))
                    font = "SentyTEA-Regular";

                typeface = TypefaceCache.load(view.getContext(), font);
            }

            // The text-only layout uses its content view itself as the TextView, while the other
            // layout holds a separate content_text child.
            if(isTextOnly){
                content_text = (TextView)view.getContentView();
            } else {
                content_text = (TextView) (view.findViewById(R.id.content_text));
            }

            float strokeWidth = data.strokeWidth / 640f * width;
            // The stroke colour stays 0 when the scaled stroke width is 0, so the data's stroke
            // colour applies only to stroked text.
            int dStrokeColor = 0;
            if(strokeWidth != 0){
                dStrokeColor = data.getTextStrokeColor();
            }
            text = new TextDynamicLayout1(content_text, typeface, data.getTextColor(),textColor,dStrokeColor,textStorkeColor,strokeWidth, data.tAngle, data.tSize,isTextOnly);

            text.setVisibility(View.VISIBLE);

            // A previous text takes priority. Otherwise only the non-text-only overlay falls back
            // to the placeholder pText, which leaves a text-only overlay empty.
            if (!TextUtils.isEmpty(lastText)) {
                text.setText(lastText);
            } else if(!isTextOnly) {
                text.setText(data.pText);
            }

            if( !isTextOnly){
                final float tw = data.tWidth / 640f * width;
                final float th = data.tHeight / 640f * width;

                float tl = data.tLeft / 640f * width;
                float tt = data.tTop / 640f * width;

                // tLeft and tTop mark the centre of the text box, so half its size is subtracted;
                // right and bottom are the gaps to the far content edges. With width 640 (scale
                // 1), dw 400, tLeft 200 and tWidth 100 give left 150 and right 400 - 250 = 150.
                int left = (int) (tl - tw * 0.5f);
                int top = (int) (tt - th * 0.5f);
                int right = (int) (dw - (tl + tw * 0.5f));
                int bottom = (int) (dh - (tt + th * 0.5f));

                text.setmWidth((int) (tw));
                text.setmHeight((int) (th));

                text.setmTop(top);
                text.setmLeft(left);
                text.setmRight(right);
                text.setmBottom(bottom);
            }
        } else if (data.type == 1 || data.type == 2) {

        }

        AbstractEditOverlay.LayoutParams lp = (AbstractEditOverlay.LayoutParams) view.getContentView().getLayoutParams();
        // data.x is the horizontal centre of the content, so half of dw is subtracted. The top
        // margin is width minus dh; for example, width 640 and dh 200 give 440.
        int leftMargin = (int) (data.x / 640f * width - dw / 2);
        int topmargin = width - dh ;

        if(!isTextOnly) {
            ((EditImageWithPlay) view).setContent_width(dw);
            ((EditImageWithPlay) view).setContent_height(dh);
        }
        lp.leftMargin = leftMargin;
        lp.topMargin = topmargin;
        lp.gravity = Gravity.BOTTOM;
        view.reset();
        root.addView(view);

        // Data times are multiplied by 1000 and truncated to long; for example, tBegin 1.5 becomes
        // 1500. The same scaling applies to the frame times and to du below.
        textBegin = (long) (data.tBegin * 1000);
        textEnd = (long) (data.tEnd * 1000);
        if( !isTextOnly) {
            animation = (AnimPlayerView) view.getContentView().findViewById(R.id.content_animation);

            List<AnimationBlock> blocks = new ArrayList<AnimationBlock>();
            // Each FrameTime becomes one AnimationBlock in timeArry order, with begin, end, min
            // and max scaled by 1000 and its shrink flag kept.
            for (FrameTime time : data.timeArry) {
                AnimationBlock block = new AnimationBlock((long) (time.beginTime * 1000), (long) (time.endTime * 1000)
                        , (long) (time.minTime * 1000), (long) (time.maxTime * 1000), time.shrink);
                blocks.add(block);
            }

            Log.d("DURATION", "init duration : " + (long) (data.du * 1000));
            animation.setAnimationBlocks(blocks);
            animation.setDefaltDuration((long) (data.du * 1000));
            // The play range covers the whole default duration, starting at 0.
            animation.setPlayTime(0, (long) (data.du * 1000));
            animation.setAnimationPath(uri);
            animation.setPreview(false);
        }

        // Mirroring applies to whichever of animation and text exist. A text-only overlay has no
        // animation, and data whose type is not 0 has no text.
        if(animation != null) {
            animation.setMirror(isMirror);
        }
        if(text != null){
            text.setMirror(isMirror);
        }
    }

    public void setText(String text) {
        if(this.text == null)return;
        this.text.setText(text);
    }

    public void setTextColor(int textColor) {
        if(this.text == null)return;
        text.setTextColor(textColor);
    }

    public void setTextStrokeColor(int textStrokeColor){
        if(this.text ==null)return;
        text.setTextStrokeColor(textStrokeColor);
    }

    public int getTextStrokeColor(){
        if(this.text ==null)return 0;
        return  this.text.getTextStrokeColor();
    }

    public void setTextTypeface(Typeface textTypeface) {
        if(this.text == null)return;
        text.setTypeface(textTypeface);
    }

    public Typeface getTypeface(){
        if(text != null) {
            return text.getTypeface();
        }
        return null;
    }

    public TextView getContentTextView() {
        return content_text;
    }

    public void moveToBottom() {
        view.moveToBottom();
    }

    public void moveToTop() {
        view.moveToTop();
    }

    public void moveToMiddle() {
        view.resore();
    }

    public String getContentUri() {
        return uri;
    }

    public boolean contentContains(float x , float y) {
        return view.contentContains(x,y);
    }

    public void setActivated(boolean v) {
        view.setActivated(v);
    }

    /**
     * Returns null when there is no text layout. Otherwise a text-only overlay reports empty text
     * as null, while the other kind reports it as the placeholder pText.
     */
    public CharSequence getText() {
        if(this.text == null)return null;
        if(isTextOnly){
            if(TextUtils.isEmpty(text.getText()))return null;
            return text.getText();
        } else {
            if(TextUtils.isEmpty(text.getText()))return data.pText;
            return text.getText();
        }
    }

    public int getTextColor(){
        if(this.text ==null)return 0;
        return  this.text.getTextColor();
    }
    public View getView(){
        return view;
    }

    /**
     * Adapts the text timing to a clip running from start to end. If the clip is at least the
     * default duration minus 10, textEnd grows by the difference: a clip of 5000 against a default
     * of 4000 adds 1000, and 3995 against 4000 adds -5. Shorter clips make the text span the whole
     * clip, from 0 to end - start. Each call adds to the current textEnd, so repeated long-clip
     * calls accumulate.
     */
    public void initAnimationTime(long start, long end) {
        Log.d("TEXTANIMATION", "startAnimation : " + start + " end : " + end);
        this.startTime = start;
        this.endTime = end;
        long duration = endTime - startTime;
        long defaltDuration = (long) (data.du * 1000);
        if (duration >= defaltDuration - 10) {
            textEnd += duration - defaltDuration;
        } else {
            textBegin = 0;
            textEnd = (endTime - startTime);
        }
    }

    /**
     * Does nothing when there is no animation player, as with text-only overlays.
     */
    public void pause(){
        if(animation != null)
            animation.pause();
    }

    public void start() {
        if(animation != null)
            animation.start();
    }

    @Override
    public void onMove(AbstractEditOverlay view) {

    }

    @Override
    public void onRotate(AbstractEditOverlay view) {

    }
}

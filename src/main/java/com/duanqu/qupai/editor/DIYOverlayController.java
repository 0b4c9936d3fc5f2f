/*
 * Builds one DIY overlay view inside a given parent layout from a DynamicImage description. Its
 * stored position and size are scaled from a 640-unit reference width to a target pixel width. The
 * constructor stores the data through initData and then calls initView, which finds the control
 * buttons and adds the view to root. It then sizes and places the content and calls reset. Unless
 * recording, it starts the animation player, which pause and start then drive.
 */
package com.duanqu.qupai.editor;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.asset.FontResolver;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.AbstractEditOverlay;
import com.duanqu.qupai.widget.EditImageWithPlay;
import com.duanqu.qupai.widget.TextOnlyEditOverlay;

public class DIYOverlayController extends OverlayController {

    protected ViewGroup root;
    /*继承OverlayController的一些控件*/
    protected View trans;
    protected View textEdit;
    protected View mirror;
    protected View cancel;
    private OnCancelListener cancelListener;
    private FontResolver fontManager;


    /**
     * Reference width for data.x, data.w and data.h; each is scaled by maxWidth / 640.
     */
    private static final float DEFULT_WIDTH=640.0f;

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Convenience form with no cancel listener and no preset text, taking text and stroke colors
     * from data, with mirror and edit both off.
     */
    public DIYOverlayController (ViewGroup root,FontResolver fontManager, DynamicImage data, long fontId, String contentpath, int maxWidth, boolean isRecording, boolean hasFrame) {
        this(root,fontManager,null,data,fontId,contentpath,null,data.getTextColor(),data.getTextStrokeColor(),maxWidth,hasFrame,isRecording,false,false);
    }

    public DIYOverlayController(ViewGroup root,FontResolver fontManager, OnCancelListener listener, DynamicImage data,
                                long fontId, String contentpath, String text,int textColor, int edgeColor, int maxWidth, boolean hasFrame, boolean isRecording, boolean isMirror, boolean isNeedEdit) {
        super(root.getContext());
        this.cancelListener = listener;
        this.fontManager=fontManager;
        this.root=root;
        // initData runs with index 0 before initView; the lines after it configure the view that
        // initView builds.
        initData(data, 0, fontId, contentpath,isRecording,isMirror);

        initView();
        cancel.setVisibility(hasFrame ? View.VISIBLE : View.GONE); //是否显示编辑框
        // Per the comment above, activation drives the background, so it is on only when no edit
        // frame is shown.
        view.setActivated(!hasFrame); //背景色
        // Example: data.w = 320 and maxWidth = 200 give width 320 / 640 * 200 = 100; the cast
        // truncates any fraction.
        int width = (int) (data.w / DEFULT_WIDTH * maxWidth);
        int height = (int) (data.h / DEFULT_WIDTH * maxWidth);

        // Type 0 is laid out as text, and its text params are sized only when not recording; types
        // 1 and 2 get no extra setup here.
        if(data.type== 0) {
            initTextLayout(text,textColor, edgeColor,isNeedEdit);
            if(isRecording){

            }else{
                initTextParams(width,height);
            }
        }else if(data.type==1 || data.type==2){
        }

        /*设置视频FrameLayout的尺寸*/
        AbstractEditOverlay.LayoutParams lp = (AbstractEditOverlay.LayoutParams) view.getContentView().getLayoutParams();
        // Centers the content on the scaled data.x; for data.x = 320, maxWidth = 200 and width
        // 100, the margin is 100 - 50 = 50.
        int leftMaring = (int)(data.x/DEFULT_WIDTH*maxWidth-width/2);
        // With bottom gravity, the content's top sits height pixels above maxWidth; height 50 and
        // maxWidth 200 give 150.
        int topMaring = maxWidth-height;
        if(isRecording){
        }else{
            this.view.setContentWidth(width);
            this.view.setContentHeight(height);
        }
        lp.leftMargin =  leftMaring;
        lp.topMargin =  topMaring;
        lp.gravity = Gravity.BOTTOM;

        // Called after the layout params are changed, so the view starts from the new placement.
        this.view.reset();
        //开始动画
        if(!isRecording)
            initAnimationPlayer(contentpath,null);
    }

    @Override
    protected void inflatRootView() {
        // isTextOnly chooses between the text-only layout and the image-with-playback layout.
        if(isTextOnly){
            view = (TextOnlyEditOverlay)
                    FontUtil.applyFontByInflate(context,R.layout.qupai_textonly_overlay,null,false);
        }else {
            view =  (EditImageWithPlay)FontUtil.
                    applyFontByInflate(context,R.layout.qupai_edittext_overlay,null,false);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // These lookups read from view, so super.initView runs before them.
        cancel = view.findViewById(R.id.btn_edit_overlay_cancel);
        trans = view.findViewById(R.id.btn_edit_overlay_transform);
        textEdit = view.findViewById(R.id.btn_edit_overlay_text);
        mirror=view.findViewById(R.id.btn_edit_overlay_mirror);

        // The text-edit and transform buttons are always hidden; cancel and mirror keep their
        // layout visibility until the constructor sets cancel.
        textEdit.setVisibility(View.GONE);
        trans.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, as the convenience constructor passes none.
                if (cancelListener != null)
                    cancelListener.onCancel();
            }
        });

        // The tag lets code that holds only the view get back to this controller.
        view.setTag(this);
        root.addView(view);  //添加到Root布局中
    }

    @Override
    protected Typeface initTypeface() {

        // Without a resolver, the default typeface is used; DIYShowDialog passes null, so it takes
        // this path.
        if (this.fontManager == null) {
            return Typeface.DEFAULT;
        }

        Typeface typeface = fontManager.getTypefaceByFont(fontId);

        // If the resolver has no typeface for fontId, the typeface is loaded by the name in
        // data.tFont, with "SentyTEA" mapped to "SentyTEA-Regular".
        if (null == typeface) {
            String font = data.tFont;
            if (TextUtils.equals("SentyTEA", font)) {
                font = "SentyTEA-Regular";
            }
            typeface = TypefaceCache.load(view.getContext(), font);
        }
        return  typeface;
    }

    public TextView getContentTextView(){
        return textview;
    }


    public void moveToBottom(){
        view.moveToBottom();
    }

    public void moveToTop() {
        view.moveToTop();
    }
    /**
     * Restores the overlay to its middle position through the view's resore method.
     */
    public void moveToMiddle() {view.resore();}

    /**
     * Guards against animation being unset, since initAnimationPlayer is skipped when recording.
     */
    public void pause(){
        if(animation != null){
            animation.pause();
        }
    }
    public void start(){
        if(animation!=null)
            animation.start();
    }

}

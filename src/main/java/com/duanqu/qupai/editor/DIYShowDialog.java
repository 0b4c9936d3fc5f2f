/*
 * A dialog that explains how to unlock a DIY asset, showing a preview of its animation above a
 * multi-colored message. newInstance puts the asset id and content URI into the arguments, and
 * onCreate reads them back. onCreateView finds the asset through the target fragment, reads its
 * DIY animation and builds a DIYOverlayController in the preview area. onStart starts that
 * controller's animation and onStop pauses it.
 */
package com.duanqu.qupai.editor;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.FontUtil;

/**
 * 展示DIY素材的解锁说明
 */
public class DIYShowDialog extends DialogFragment{

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static final String DATA_KEY="id";
    public static final String URI_KEY="contenturi";

    private FrameLayout animationView;
    private TextView tv_need_share;
    private TextView ok;
    private long dataId;
    private String path;
    private DynamicImage data;
    /**
     * Stays null when the asset is not found, so onStart and onStop check it.
     */
    DIYOverlayController controller;
    public DIYShowDialog(){

    }

    /**
     * Values go in the arguments Bundle so that a fragment recreated through the empty constructor
     * still gets them.
     */
    public static DIYShowDialog newInstance(long dataId,String contentURI){
        DIYShowDialog diy=new DIYShowDialog();
        Bundle data=new Bundle();
        data.putLong(DATA_KEY,dataId);
        data.putString(URI_KEY,contentURI);
        diy.setArguments(data);
        return diy;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Return an instance of the VideoActivity.
     */
    private VideoActivity getHostActivity() {
        // The cast fails if the host activity is not a VideoActivity.
        return (VideoActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataId=getArguments().getLong(DATA_KEY);
        path=getArguments().getString(URI_KEY);
        // Style 0 as the theme keeps the default theme, with the title removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root=FontUtil.applyFontByInflate(getActivity(),R.layout.dlg_qupai_diy_show,null);


        animationView=(FrameLayout)root.findViewById(R.id.animation);
        tv_need_share=(TextView)root.findViewById(R.id.tv_need_share);
        ok=(TextView)root.findViewById(R.id.ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // The target fragment must be set and be a VideoEditFragment2, or this line throws.
        AssetRepository.DataProvider provider=((VideoEditFragment2)getTargetFragment()).getDataProvider();
        AssetInfo anim = provider.find(AssetRepository.Kind.DIY, dataId);

        if (anim != null) {
            ProjectClient pc=((VideoEditFragment2) getTargetFragment()).getProjectClient();
            //获取实例
            SceneFactory.Client cli=pc.getSceneFactory().getClient();
            // Reads the DIY animation description from the asset's content URI.
            data=cli.readDIYAnimation(anim.getContentURIString());
            // The controller gets no font resolver, so it uses the default typeface, and no frame,
            // so cancel is hidden. Its width is 200dp in pixels; at density 2.0 that is 400 px, so
            // a data.w of 320 becomes 200 px wide.
            controller=new DIYOverlayController(animationView,null,data,-2L,path, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,getResources().getDisplayMetrics()),false,false);

        }
        String remark=getString(R.string.qupai_diy_locked_remark);
        String sms=getString(R.string.qupai_diy_locked_sms);
        String share=getString(R.string.qupai_diy_locked_share);
        String three=getString(R.string.qupai_diy_locked_three);
        String sucai=getString(R.string.qupai_diy_locked_sucai);

        // Five strings are joined in order, then each part is colored using its running character
        // range.
        SpannableStringBuilder ssb=new SpannableStringBuilder();
        ssb.append(remark)
                .append(sms)
                .append(share)
                .append(three)
                .append(sucai);
        // start and offset bound the current part; if remark has 10 chars and sms has 4, the spans
        // cover 0 to 10, then 10 to 14.
        int start=0;
        int offset=remark.length();
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)),start,offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start=offset;
        offset+=sms.length();
        // The sms and three parts use a bold green span, and the other parts are black.
        ssb.setSpan(new BoldTypefaceSpan("bold", android.graphics.Typeface.DEFAULT_BOLD,getResources().getColor(R.color.qupai_trim_green_default)),start,offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start=offset;
        offset+=share.length();
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)),start,offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start=offset;
        offset+=three.length();
        ssb.setSpan(new BoldTypefaceSpan("bold", android.graphics.Typeface.DEFAULT_BOLD,getResources().getColor(R.color.qupai_trim_green_default)),start,offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start=offset;
        offset+=sucai.length();
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)),start,offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_need_share.setText(ssb);

        return root;
    }

    /**
     * color is a resource id, resolved through getResources, and the span covers the whole string.
     */
    private SpannableStringBuilder setSpanable(String str,int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(str);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(color)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        Window w = dlg.getWindow();
        // The dialog window resizes when the soft keyboard opens.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Back press or a touch outside the dialog closes it.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getDialogTheme(boolean isLight) {
        // Returns a fixed theme value chosen by API level and, on HONEYCOMB and later, by isLight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isLight)
                return 16973939;
            else
                return 16973935;
        } else {
            return 16973835;
        }
    }

    @Override
    public void onStart() {

        // The preview plays while the dialog is started and is paused in onStop.
        if(controller!=null)
        controller.start();
        super.onStart();
    }

    @Override
    public void onStop() {
        if(controller!=null)
        controller.pause();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}

/*
 * Shows a dialog that previews a DIY animation asset, with a multi-coloured notice text and an OK
 * button that dismisses it. newInstance stores the asset id and content uri as arguments, and
 * onCreate reads them back. onCreateView looks the asset up through the target fragment, reads its
 * animation data and builds a DIYOverlayController inside the animation frame. onStart and onStop
 * start and pause that controller, so the animation runs only while the dialog is started.
 */
package com.duanqu.qupai.editor;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.player.play.AnimationBlock;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class DIYShowDialog extends DialogFragment {


    private TextView tv_need_share;
    private TextView ok;

    private String path;
    private long assetId;
    private DynamicImage data;
    /**
     * Argument keys: DATA_KEY holds the asset id, and URI_KEY holds the content uri passed on to
     * the overlay.
     */
    public static final String URI_KEY = "contenturi";
    public static final String DATA_KEY = "id";
    private FrameLayout animationView;

    /**
     * Use this factory to create the dialog, because onCreate reads both arguments without
     * checking that they exist.
     */
    public static DIYShowDialog newInstance(long id,String uri) {
        DIYShowDialog fg = new DIYShowDialog();

        Bundle b = new Bundle();
        b.putLong(DATA_KEY,id);
        b.putString(URI_KEY, uri);

        fg.setArguments(b);
        return fg;
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Casts the host activity, so it throws ClassCastException when the dialog is hosted by any
     * other activity.
     */
    private VideoActivity getHostActivity() {
        return (VideoActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetId = getArguments().getLong(DATA_KEY );
        path = getArguments().getString(URI_KEY);

        // No title bar; theme 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE,0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = FontUtil.applyFontByInflate(getActivity(),R.layout.dlg_qupai_diy_show,null);
        animationView = (FrameLayout)root.findViewById(R.id.animation);
        tv_need_share = (TextView)root.findViewById(R.id.tv_need_share);
        ok = (TextView) root.findViewById(R.id.ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // The target fragment is cast to VideoEditFragment2, so one must be set before the view is
        // created. If the asset is not found, data and controller stay null and only the notice
        // text is shown.
        AssetInfo asset = ((VideoEditFragment2) getTargetFragment()).getDataProvider().find(AssetRepository.Kind.DIY,assetId );
        if( asset != null) {
            ProjectClient project_client = ( (VideoEditFragment2)  getTargetFragment()).getProjectClient();
            SceneFactory.Client scene_client = project_client.getSceneFactory().getClient();

            data = scene_client.readDIYAnimation(asset.getContentURIString());

            // The overlay is 200 dp wide, converted to pixels. It gets no font manager, font id -2
            // and no frame, so it starts activated with its cancel button hidden.
            controller = new DIYOverlayController(animationView,
                    null,
                    data, -2, path, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()), false);
        }


        String remark = getString(R.string.qupai_diy_locked_remark);
        String sms = getString(R.string.qupai_diy_locked_sms);
        String share = getString(R.string.qupai_diy_locked_share);
        String three = getString(R.string.qupai_diy_locked_three);
        String sucai = getString(R.string.qupai_diy_locked_sucai);

        // The five strings are joined in order and styled by running offsets that advance by each
        // string's length. Parts 1, 3 and 5 are black, and parts 2 and 4 are bold green. For
        // example, lengths 4 and 3 give the ranges 0–4 and 4–7.
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(remark).append(sms).append(share).append(three).append(sucai);

        int start = 0;
        int end = remark.length();
        span.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = end;
        end += sms.length();
        span.setSpan(new BoldTypefaceSpan("bold",Typeface.DEFAULT_BOLD,getResources().getColor(R.color.qupai_trim_green_default)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = end;
        end += share.length();
        span.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = end;
        end += three.length();
        span.setSpan(new BoldTypefaceSpan("bold", Typeface.DEFAULT_BOLD,getResources().getColor(R.color.qupai_trim_green_default)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = end;
        end += sucai.length();
        span.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_need_share.setText(span);

        if (data != null) {
            List<AnimationBlock> blocks = new ArrayList<AnimationBlock>();
            // Converts the frame times with the same scaling by 1000 that the controller uses for
            // its player.
            for (FrameTime time : data.timeArry) {
                AnimationBlock block = new AnimationBlock((long) (time.beginTime * 1000), (long) (time.endTime * 1000)
                        , (long) (time.minTime * 1000), (long) (time.maxTime * 1000), time.shrink);
                blocks.add(block);
            }

            Log.d("DURATION", "init duration : " + (long) (data.du * 1000));

        }

    return root;

    }

    DIYOverlayController controller;

    private SpannableStringBuilder setSpanable(String str,int color){
        SpannableStringBuilder sucaiblack = new SpannableStringBuilder();
        sucaiblack.append(str);
        sucaiblack.setSpan(new ForegroundColorSpan(getResources().getColor(color)),0,str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sucaiblack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Resizes for the soft keyboard and lets the back key or a touch outside the dialog cancel
        // it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    /**
     * Returns one of two fixed theme ids, chosen by isLight, on Honeycomb and later, and a single
     * fixed id on earlier versions.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getDialogTheme(boolean isLight) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return isLight ? 16973939 : 16973935;
        }
        return 16973835;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    @Override
    public void onStart() {

        // controller is null when the asset was not found, so nothing plays.
        if (controller != null)
            controller.start();

        super.onStart();
    }
    @Override
    public void onStop() {
        // Pauses the animation whenever the dialog stops, before the fragment's own stop handling.
        if (controller != null)
            controller.pause();
        super.onStop();
    }
    @Override
    public void onResume() {

        super.onResume();
    }
}

/*
 * Dialog that previews a locked DIY asset and explains how to unlock it. newInstance stores the
 * asset id and path in the arguments, and onCreate reads them back. onCreateView looks the asset
 * up through the target fragment and, if it is found, reads the asset's animation data through the
 * project's scene client. It then builds a preview DIYOverlayController inside the animation frame
 * at a width of 200 dp. The same method assembles a styled remark from five string resources.
 * onStart and onStop start and pause the controller, so the preview only plays while the dialog is
 * started.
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
    private long assetId;
    private String path;
    DIYOverlayController controller;
    private DynamicImage data;
    private FrameLayout animationView;

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static final String DATA_KEY = "id";
    public static final String URI_KEY = "contenturi";

    public static DIYShowDialog newInstance(long assetId, String mAssetPath) {
        DIYShowDialog dialog = new DIYShowDialog();

        Bundle b = new Bundle();
        b.putLong(DATA_KEY, assetId);
        b.putString(URI_KEY, mAssetPath);
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private VideoActivity getHostActivity(){
        return (VideoActivity)getActivity();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle that newInstance sets.
        this.assetId = getArguments().getLong(DATA_KEY);
        this.path = getArguments().getString(URI_KEY);
        // Removes the dialog title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = FontUtil.applyFontByInflate(getActivity(), R.layout.dlg_qupai_diy_show, null);
        animationView = (FrameLayout) root.findViewById(R.id.animation);
        tv_need_share = (TextView) root.findViewById(R.id.tv_need_share);
        ok =  (TextView)root.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DIYShowDialog.this.dismiss();
            }
        });

        // The target fragment must be a VideoEditFragment2 that provides both the asset data
        // provider and the project client.
        AssetInfo asset = ((VideoEditFragment2)getTargetFragment()).getDataProvider()
                .find(AssetRepository.Kind.DIY, assetId);
        if (asset != null){

            ProjectClient project_client =  ((VideoEditFragment2)getTargetFragment()).getProjectClient();

            SceneFactory.Client scene_client = project_client.getSceneFactory().getClient();

            this.data = scene_client.readDIYAnimation(asset.getContentURIString());
            // Uses the preview constructor with asset id -2; the width is 200 dp converted to
            // pixels, e.g. 600 px at density 3.
            controller =  new DIYOverlayController(animationView, null,
                    data,
                    -2,
                    path,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getResources().getDisplayMetrics()));
        }

        String remark = getString(R.string.qupai_diy_locked_remark);
        String sms = getString(R.string.qupai_diy_locked_sms);
        String share = getString(R.string.qupai_diy_locked_share);
        String three = getString(R.string.qupai_diy_locked_three);
        String sucai = getString(R.string.qupai_diy_locked_sucai);

        // The five strings are joined, and each span covers exactly one of them by moving index
        // past the previous length: black, bold green, black, bold green, black. E.g. lengths 4
        // and 3 put the second span at 4 to 7.
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append(remark).append(sms).append(share).append(three).append(sucai);
        int index = 0;
        int len = remark.length();
        result.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), index, index + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        index += len;
        len = sms.length();
        result.setSpan(new BoldTypefaceSpan("bold",
                        Typeface.DEFAULT_BOLD, getResources().getColor(R.color.qupai_trim_green_default)),
                index, index + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        index += len;
        len = share.length();
        result.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), index, index + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        index += len;
        len = three.length();
        result.setSpan(new BoldTypefaceSpan("bold",
                        Typeface.DEFAULT_BOLD, getResources().getColor(R.color.qupai_trim_green_default)),
                index, index + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        index += len;
        len = sucai.length();
        result.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.black)), index, index + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_need_share.setText(result);

        if (data != null){

            // Converts the asset's frame times to millisecond AnimationBlocks, the same way the
            // controller does; the list stays local to this method.
            List<AnimationBlock> blocks = new ArrayList<>();

            for (FrameTime time : data.timeArry) {
                AnimationBlock block = new AnimationBlock((long) (time.beginTime * 1000),
                        (long) (time.endTime * 1000),
                        (long) (time.minTime * 1000),
                        (long) (time.maxTime * 1000),
                        time.shrink);

                blocks.add(block);
            }
            Log.d("DURATION", "init duration : " + (long) (data.du * 1000));
        }

        return root;
    }

    /**
     * Wraps content in a builder with one foreground color span over its full length; colorId is a
     * color resource id.
     */
    private SpannableStringBuilder setSpanable(String content, int colorId){
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append(content);
        result.setSpan(new ForegroundColorSpan(getResources().getColor(colorId)), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return  result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Resizes for the soft keyboard and lets back presses and outside taps dismiss the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getDialogTheme(boolean isLight) {
        // Returns one of two theme ids on API 11 and above, chosen by isLight, and a single id
        // below that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return isLight ? 16973939 : 16973935;
        } else {
            return 16973835;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {

        // controller is null when the asset lookup failed, so start and pause are skipped then.
        if (controller != null) {
            controller.start();
        }

        super.onStart();
    }
    @Override
    public void onStop() {

        if (controller != null) {
            controller.pause();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Shows an overlay dialog with two example images and a download button whose label comes from a
 * string resource. newInstance stores the image URLs and title in the fragment arguments so they
 * survive recreation, and onCreateView reads them back. Tapping the button notifies the download
 * listener and dismisses the dialog. Cancelling, including by a touch outside, is forwarded to the
 * optional cancel listener.
 */
package com.duanqu.qupai.editor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadPasterDialog extends DialogFragment {

    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private OnImmediatelyDownloadClick listener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * url must hold at least two entries: index 0 goes to the left image and index 1 to the right.
     * title is a string resource id, later passed to setText(int).
     */
    public static DownloadPasterDialog newInstance(String[] url, int title){
        DownloadPasterDialog dialog = new DownloadPasterDialog();

        Bundle args = new Bundle();
        args.putStringArray(KEY_URL, url);
        args.putInt(KEY_TITLE, title);
        dialog.setArguments(args);

        return dialog;
    }


    public void setOnCancelListener(DialogInterface.OnCancelListener l){
        this.cancelListener = l;
    }

    public void setOnImmediatelyDownloadClickListener(OnImmediatelyDownloadClick l) {
        this.listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-frame style and overlay theme are set in onCreate so they apply when the dialog
        // is created.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The superclass handles the cancel first, and only then is the optional external listener
        // told.
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // These two calls let the user cancel by back or by touching outside, which reaches
        // onCancel and so the cancel listener.
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_layout_overlay_example, container, false);
        TextView download = (TextView) view.findViewById(R.id.download_immediately);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss is requested; dismissal happens whether or not
                // a listener is set.
                if (listener != null) {
                    listener.onImmediatelyDownloadClick();
                }
                dismiss();
            }
        });
        download.setText(getArguments().getInt(KEY_TITLE));
        ImageView leftImage = (ImageView) view.findViewById(R.id.image_left);
        ImageView rightImage = (ImageView) view.findViewById(R.id.image_right);
        String[] url = getArguments().getStringArray(KEY_URL);
        ImageLoader.getInstance().displayImage(url[0], leftImage,
                UILOptions.LOCAL);
        ImageLoader.getInstance().displayImage(url[1], rightImage,
                UILOptions.LOCAL);
        return view;
    }


    @Override
    public void onResume() {
        //重载onResume来设置Dialog的属性

        //重定义dialog窗口的大小
        getDialog().getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 285, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 195, getResources().getDisplayMetrics()));
        super.onResume();
    }



    public interface OnImmediatelyDownloadClick {
        void onImmediatelyDownloadClick();
    }
}

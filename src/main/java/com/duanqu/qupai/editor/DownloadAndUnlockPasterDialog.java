/*
 * Shows a confirm dialog for a paster item, with an optional string resource for the ensure button
 * and a pair of preview images. newInstance stores the image URIs, text id, layout id and both
 * flags as fragment arguments, and onCreateView reads them back when it inflates the layout. Both
 * buttons report to OnDialogOptionClick with the lock flag and then dismiss, while a separate
 * OnCancelListener receives back-press and outside-touch cancels, which the option listener never
 * sees. onResume sizes the window to a fixed dp size or to its content.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadAndUnlockPasterDialog extends DialogFragment {
    private static final String KEY_LAYOUT = "layout";
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ISLOCK = "isLocked";
    private static final String KEY_FIXED = "isFixWidthAndHeight";

    private OnDialogOptionClick listener;
    /**
     * Notified only through onCancel, so the cancel button does not reach it.
     */
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * url should hold exactly two URIs, for the left and right previews; pass -1 as title to keep
     * the ensure text from the layout.
     */
    public static DownloadAndUnlockPasterDialog newInstance(String[] url, int title, int layout_id, boolean isLock, boolean isFixWidthAndHeight) {
        DownloadAndUnlockPasterDialog pasterDialog = new DownloadAndUnlockPasterDialog();
        Bundle args = new Bundle();
        args.putStringArray(KEY_URL, url);
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_LAYOUT, layout_id);
        args.putBoolean(KEY_ISLOCK, isLock);
        args.putBoolean(KEY_FIXED, isFixWidthAndHeight);
        pasterDialog.setArguments(args);
        return pasterDialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOnImmediatelyDownloadClickListener(OnDialogOptionClick l) {
        this.listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(cancelListener != null){
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), getArguments().getInt(KEY_LAYOUT), container, false);
        TextView download = (TextView)view.findViewById(R.id.ensure);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onEnsureButtonClick(getArguments().getBoolean(KEY_ISLOCK));
                }
                DownloadAndUnlockPasterDialog.this.dismiss();
            }
        });
        // -1 keeps the layout's own text; any other value is used as a string resource id.
        int text_id = getArguments().getInt(KEY_TITLE);
        if(text_id != -1) {
            download.setText(text_id);
        }

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        // The cancel view is optional, so a layout with only an ensure button still works.
        if(cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCancelButtonClick(getArguments().getBoolean(KEY_ISLOCK));
                    }
                    DownloadAndUnlockPasterDialog.this.dismiss();
                }
            });
        }

        String[] url = getArguments().getStringArray(KEY_URL);
        // Null or any count other than two leaves both preview images unloaded; the buttons are
        // already wired by this point, so the dialog still works.
        if(url == null || url.length != 2){
            return view;
        }
        ImageView leftImage = (ImageView)view.findViewById(R.id.image_left);
        ImageView rightImage = (ImageView)view.findViewById(R.id.image_right);

        ImageLoader.getInstance().displayImage(url[0], leftImage, UILOptions.LOCAL);
        ImageLoader.getInstance().displayImage(url[1], rightImage, UILOptions.LOCAL);

        return  view;
    }

    @Override
    public void onResume() {
        boolean isFixWidthAndHeight = getArguments().getBoolean(KEY_FIXED);
        if(isFixWidthAndHeight){
            // 285 x 195 dp becomes 570 x 390 px at a display density of 2.
            getDialog().getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 285, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 195, getResources().getDisplayMetrics()));
        }else{
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    public interface OnDialogOptionClick {
        /**
         * Both callbacks carry the lock flag given to newInstance.
         */
        public void onEnsureButtonClick(boolean isLock);
        public void onCancelButtonClick(boolean isLock);
    }
}

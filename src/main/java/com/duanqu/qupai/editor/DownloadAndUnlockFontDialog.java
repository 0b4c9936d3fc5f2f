/*
 * Shows a confirm dialog for one font item, built from a layout id, a banner image URI, a name and
 * two flags that newInstance stores as fragment arguments, so they survive re-creation.
 * onCreateView inflates the layout, fills the banner and name, and wires the ensure and cancel
 * views to the OnDialogOptionClick listener; both buttons report first and then dismiss. onResume
 * sizes the window either to a fixed dp size or to its content. The listener lives only in a
 * field, so after the fragment is re-created it is null until set again.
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

public class DownloadAndUnlockFontDialog extends DialogFragment {
    private static final String KEY_LAYOUT = "layout";
    private static final String KEY_BANNER = "banner";
    private static final String KEY_NAME = "name";
    private static final String KEY_ISLOCK = "isLocked";
    private static final String KEY_FIXED = "isFixWidthAndHeight";

    /**
     * Receives ensure and cancel events; while it is null the buttons only dismiss the dialog.
     */
    private OnDialogOptionClick listener;

    /**
     * The layout must contain views with the ids ensure, cancel, banner and item_name, because
     * onCreateView casts and uses each of them without a null check.
     */
    public static DownloadAndUnlockFontDialog newInstance(String banner, String name, int layout_id, boolean isLock, boolean isFixWidthAndHeight) {
        DownloadAndUnlockFontDialog dialog = new DownloadAndUnlockFontDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT, layout_id);
        args.putString(KEY_BANNER, banner);
        args.putString(KEY_NAME, name);
        args.putBoolean(KEY_ISLOCK, isLock);
        args.putBoolean(KEY_FIXED, isFixWidthAndHeight);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnImmediatelyDownloadClickListener(OnDialogOptionClick l) {
        this.listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a frameless style with the overlay mask theme; this has to happen in onCreate,
        // before onCreateDialog builds the dialog.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelClick();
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
                    // Passes back the lock flag given to newInstance, so the caller can tell which
                    // action the ensure button stands for.
                    listener.onEnsureClick(getArguments().getBoolean(KEY_ISLOCK));
                }
                DownloadAndUnlockFontDialog.this.dismiss();
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onCancelClick();
                }
                DownloadAndUnlockFontDialog.this.dismiss();
            }
        });

        ImageView image = (ImageView)view.findViewById(R.id.banner);
        TextView name = (TextView)view.findViewById(R.id.item_name);

        ImageLoader.getInstance().displayImage(getArguments().getString(KEY_BANNER), image, UILOptions.LOCAL);
        name.setText(getArguments().getString(KEY_NAME));

        return  view;
    }

    @Override
    public void onResume() {
        boolean isFixWidthAndHeight = getArguments().getBoolean(KEY_FIXED);
        if(isFixWidthAndHeight){
            // Converts 315 x 250 dp to pixels, e.g. 630 x 500 px at a display density of 2; the
            // window is sized before super.onResume runs.
            getDialog().getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 315, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()));
        }else{
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    public interface OnDialogOptionClick {
        public void onEnsureClick(boolean isLock);
        public void onCancelClick();
    }
}

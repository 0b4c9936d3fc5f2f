/*
 * Shows a dialog offering to download a font. newInstance stores the VideoEditBean as a
 * serializable fragment argument, so it survives when the fragment is recreated. onCreateView
 * reads it back to load the banner and title, and the download button passes it to the listener.
 * The listener is a plain field, not an argument, so it is null after recreation unless it is set
 * again. Tapping outside, pressing back and pressing the cancel button all call onCancelClick.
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

import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadFontDialog extends DialogFragment {
    private static final String KEY_DATA = "data";

    private OnDownloadClick listener;

    public static DownloadFontDialog newInstance(VideoEditBean data) {
        DownloadFontDialog instance = new DownloadFontDialog();
        final Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, data);
        instance.setArguments(args);
        return instance;
    }

    public void setOnImmediatelyDownloadClickListener(OnDownloadClick l) {
        this.listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when it is called before the dialog is created, which is why
        // it runs in onCreate.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This runs for back presses and outside taps. dismiss() in the button handlers doesn't
        // cancel, so onCancelClick isn't called twice.
        if (listener != null) listener.onCancelClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_layout_overlay_font_download, container, false);
        TextView download = (TextView) view.findViewById(R.id.download_immediately);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onDownloadClick((VideoEditBean) getArguments().getSerializable(KEY_DATA));
                dismiss();
            }
        });
        TextView cancel = (TextView) view.findViewById(R.id.download_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancelClick();
                dismiss();
            }
        });

        ImageView image = (ImageView) view.findViewById(R.id.banner);
        TextView name = (TextView) view.findViewById(R.id.font_item_name);

        VideoEditBean data = (VideoEditBean) getArguments().getSerializable(KEY_DATA);
        // The banner is loaded with UILOptions.LOCAL, and the title comes from the same argument
        // bean.
        ImageLoader.getInstance().displayImage(data.getBannerURIString(), image, UILOptions.LOCAL);
        name.setText(data.getTitle());

        return view;
    }

    @Override
    public void onResume() {
        // 315 by 250 dp is converted using the current display density; at a density of 2.0, that
        // is 630 by 500 px.
        getDialog().getWindow().setLayout(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 315, getResources().getDisplayMetrics())
                , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics())
        );
        super.onResume();
    }

    public interface OnDownloadClick {
        public void onDownloadClick(VideoEditBean data);

        public void onCancelClick();
    }
}

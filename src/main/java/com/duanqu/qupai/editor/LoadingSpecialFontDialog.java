/*
 * A non-cancelable full-screen dialog whose text follows a font loading sequence. setMediator2
 * places the private _Controller on the DIY chooser, which then calls showFontloading,
 * showFontDecompress and completedLoading as the work advances. The chosen text id is kept even
 * when there is no view yet, so a step reported before onCreateView still shows once the view
 * exists. onDestroyView unplugs the controller, so a dialog that has left the screen stops
 * receiving reports.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

/**
 * Shown while the font an overlay needs downloads and unpacks. The DIY chooser drives it through
 * the controller this dialog hands it; the dialog closes when loading is over.
 */
public class LoadingSpecialFontDialog extends DialogFragment {

    public interface SpecialFontLoadingController {
        void showFontloading();

        void showFontDecompress();

        void completedLoading();
    }

    public static LoadingSpecialFontDialog newInstance() {
        return new LoadingSpecialFontDialog();
    }

    /**
     * Links the dialog to the chooser, which from then on reports the font's download to it.
     */
    public void setMediator2(DIYOverlayChooserMediator2 mediator) {
        _Mediator = mediator;
        mediator.loadingController = _Controller;
        mediator.setResourcesListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
        // Back presses and outside touches leave the dialog up; only completedLoading closes it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_layout_loading_special_font, container, false);
        _Text = (TextView) view.findViewById(R.id.loading_text);
        _Text.setText(_TextId);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _Text = null;
        // The field is only cleared while it still holds this dialog's controller, so a newer
        // dialog attached to the same chooser stays connected.
        if (_Mediator != null && _Mediator.loadingController == _Controller) {
            _Mediator.loadingController = null;
        }
    }

    private void setText(int text_res_id) {
        _TextId = text_res_id;
        if (_Text != null) {
            _Text.setText(text_res_id);
        }
    }

    private final SpecialFontLoadingController _Controller = new SpecialFontLoadingController() {
        @Override
        public void showFontloading() {
            setText(R.string.qupai_downloading);
        }

        @Override
        public void showFontDecompress() {
            setText(R.string.qupai_decompressing);
        }

        @Override
        public void completedLoading() {
            // Allowing state loss lets a late report close the dialog even after the activity has
            // saved its state, where dismiss() would throw.
            dismissAllowingStateLoss();
        }
    };

    private DIYOverlayChooserMediator2 _Mediator;
    private TextView _Text;
    private int _TextId = R.string.qupai_downloading;
}

/*
 * Full-screen, frameless dialog showing a tip about the gallery button, with a close button and an
 * import button. Either button dismisses the dialog and then reports the choice to the optional
 * GalleryListener: the close button maps to dismissDialog, and any other clicked view maps to
 * openGalleryPage.
 */
package com.duanqu.qupai.recorder;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.duanqu.qupai.utils.FontUtil;

public class GalleryTutorial extends DialogFragment implements View.OnClickListener {

    public static GalleryTutorial newInstance() {
        return new GalleryTutorial();
    }

    private GalleryListener _Listener;

    public void setListener(GalleryListener listener) {
        _Listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it is in place when the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Gallery);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.balloon_tip_qupai_gallery_button, null);
        ImageView closeBtn  = (ImageView) view.findViewById(R.id.gallery_tip_close_btn);
        Button importBtn  = (Button) view.findViewById(R.id.gallery_tip_import_btn);
        closeBtn.setOnClickListener(this);
        importBtn.setOnClickListener(this);
        setCancelable(true);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();

        // Only the close button is matched by id; the import button falls through to the else
        // branch.
        if(v.getId()==R.id.gallery_tip_close_btn){
            if(_Listener!=null){
                _Listener.dismissDialog();
            }
        }else {
            if(_Listener!=null){
                _Listener.openGalleryPage();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface GalleryListener {
        void dismissDialog();
        void openGalleryPage();
    }
}

/*
 * Shows a DIYOverlayController in a full-screen dialog, with the overlay's text view as the
 * editable field, and reports the outcome to one OnStateChangeListener. The send button and the
 * overlay's delete set _Answered. Any other dismissal is then reported by onDismiss with the
 * current text, colours and typeface. Arguments are read in onCreateView, so they must be set
 * before the dialog is shown, and fonts come from the target fragment. The controller is started
 * in onStart and paused in onStop.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.FontResolver;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.AbstractEditOverlay;

/**
 * Edits the text of an overlay in place: the overlay is shown again in the dialog with an edit
 * field as its text. The arguments describe the overlay (keys "hint", "color", "strokecolor",
 * "config", "uri", "overlayId", "mirror", "isTextOnly", "fontId"); the target fragment must
 * implement IFetch. Sending, or closing the dialog otherwise, hands the text back; the overlay's
 * delete button reports onCancel.
 */
public class TextDialog extends DialogFragment {

    /**
     * What the dialog takes from its target fragment.
     */
    public interface IFetch {
        FontResolver getFontManager();

        AssetRepository getAssetRepository();

        Tracker getEditorTracker();
    }

    public interface OnStateChangeListener {
        void onSendButtonClick(String text, int color, int strokecolor, Typeface typeFace);

        /**
         * The dialog was closed without sending.
         */
        void onDismiss(String text, int color, int strokecolor, Typeface typeFace);

        /**
         * The overlay is to be deleted.
         */
        void onCancel();
    }

    public static TextDialog newInstance() {
        return new TextDialog();
    }

    private TextColorAndStrokeManager _ColorManager;
    private DialogInterface.OnDismissListener _OnDismissListener;
    private OnStateChangeListener _OnStateChangeListener;

    private DIYOverlayController _Controller;
    private EditText _EditText;
    /**
     * Set once the listener has been told, so dismissing does not tell it again.
     */
    private boolean _Answered;

    public void setTextColorAndStrokeManager(TextColorAndStrokeManager manager) {
        _ColorManager = manager;
    }

    public void setmOnDismissListener(DialogInterface.OnDismissListener listener) {
        _OnDismissListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        _OnStateChangeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_dialog_text_edit, container, false);

        final Bundle args = getArguments();
        // The overlay configuration is a serialized DynamicImage; a missing key is passed on as
        // null.
        final DynamicImage data = (DynamicImage) args.getSerializable("config");
        final boolean text_only = args.getBoolean("isTextOnly");
        // A target fragment implementing IFetch must be set before the dialog is shown; otherwise
        // this cast throws.
        final FontResolver fonts = ((IFetch) getTargetFragment()).getFontManager();
        // The screen width in pixels is the width limit handed to the controller.
        final int max_width = getResources().getDisplayMetrics().widthPixels;

        final ViewGroup frame = (ViewGroup) root.findViewById(R.id.text_edit_overlay_frame);
        // The text of the overlay in this dialog is an edit field; a text-only overlay has no
        // animation and no text box of its own.
        _Controller = new DIYOverlayController(frame, fonts,
                new DIYOverlayController.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        // Marked as answered first, so a later dismissal does not also report
                        // onDismiss.
                        _Answered = true;
                        if (_OnStateChangeListener != null) {
                            _OnStateChangeListener.onCancel();
                        }
                    }
                },
                data, args.getLong("fontId"), args.getString("uri"), args.getString("hint"),
                args.getInt("color"), args.getInt("strokecolor"), max_width,
                true, text_only, args.getBoolean("mirror"), true) {
            @Override
            protected void inflatRootView() {
                // Replaces the controller's own inflation with the dialog's layouts. It runs
                // inside the controller, so it reads the controller's context and isTextOnly and
                // must assign view.
                view = (AbstractEditOverlay) FontUtil.applyFontByInflate(context,
                        isTextOnly ? R.layout.qupai_text_dialog_textonly_overlay : R.layout.qupai_text_dialog_overlay,
                        null, false);
            }
        };

        _EditText = (EditText) _Controller.getContentTextView();
        // The cursor moves to the end of the existing text, so typing appends. requestFocus,
        // together with the soft-input mode set in onStart, brings up the keyboard.
        _EditText.setSelection(_EditText.length());
        _EditText.requestFocus();

        root.findViewById(R.id.btn_text_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        _Controller.start();
        // getDialog is available by onStart. The visible input mode asks for the keyboard to open
        // with the dialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onStop() {
        _Controller.pause();
        super.onStop();
    }

    private void send() {
        _Answered = true;
        // Text and colours are read before dismiss, while the views still exist.
        final String text = _EditText.getText().toString();
        final int color = _Controller.getTextColor();
        final int stroke = _Controller.getTextStrokeColor();
        // The colours become the overlay's colours for its next use.
        if (_ColorManager != null) {
            // stroke != 0 is passed as the flag, so a stroke colour of 0 is saved as no stroke.
            // Example: white text with stroke 0 saves the flag as false.
            _ColorManager.saveTextColorAndStrokeString(getArguments().getLong("overlayId"),
                    color, stroke, stroke != 0);
        }
        if (_OnStateChangeListener != null) {
            _OnStateChangeListener.onSendButtonClick(text, color, stroke, _Controller.getTypeface());
        }
        // dismiss() leads to onDismiss, which finds _Answered set and only notifies the plain
        // dismiss listener.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // _Controller is null when the view was never created, so a dialog dismissed before
        // onCreateView reports nothing to the state listener.
        if (!_Answered && _OnStateChangeListener != null && _Controller != null) {
            _Answered = true;
            _OnStateChangeListener.onDismiss(_EditText.getText().toString(), _Controller.getTextColor(),
                    _Controller.getTextStrokeColor(), _Controller.getTypeface());
        }
        // The plain dismiss listener hears every dismissal, answered or not.
        if (_OnDismissListener != null) {
            _OnDismissListener.onDismiss(dialog);
        }
    }
}

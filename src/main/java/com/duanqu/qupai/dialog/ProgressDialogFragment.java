/*
 * Shows a progress dialog configured from arguments written by the nested Builder: a message
 * resource ID, a maximum, a progress style and an optional drawable ID for an animated rotating
 * indicator. onCreateDialog reads these back and builds the dialog. setProgress and setMessage
 * then update the live dialog, returning false when getDialog() returns null, such as before the
 * dialog has been created.
 */
package com.duanqu.qupai.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.duanqu.qupai.widget.android.app.ProgressDialog;
import com.duanqu.qupai.widget.android.graphics.drawable.AnimatedRotateDrawable;

public class ProgressDialogFragment
    extends DialogFragment
    implements DialogInterface.OnCancelListener {

    /**
     * Unlike AlertDialogFragment.Builder it does not extend DialogBuilder, so get() returns the
     * concrete type; newInstance() can be overridden to supply a subclass.
     */
    public static class Builder {
        public Builder setMessage(int id) {
            _Bundle.putInt(KEY_MESSAGE, id);
            return this;
        }

        public static int getMessage(Bundle args) {
            return args.getInt(KEY_MESSAGE, 0);
        }

        public Builder setMax(int max) {
            _Bundle.putInt(KEY_MAX, max);
            return this;
        }

        public static int getMax(Bundle args) {
            return args.getInt(KEY_MAX, 0);
        }

        public Builder setProgressStyle(int style) {
            _Bundle.putInt(KEY_PROGRESS_STYLE, style);
            return this;
        }

        public static int getProgressStyle(Bundle args) {
            return args.getInt(KEY_PROGRESS_STYLE,
                    android.app.ProgressDialog.STYLE_HORIZONTAL);
        }

        public Builder setAnimatedRotateContent(int id) {
            _Bundle.putInt(KEY_ANIMATED_ROTATE_CONTENT, id);
            return this;
        }

        /**
         * -1 marks that no drawable was stored; onCreateDialog loads a drawable only for IDs of 0
         * or more.
         */
        public static int getAnimatedRotateContent(Bundle args) {
            return args.getInt(KEY_ANIMATED_ROTATE_CONTENT, -1);
        }

        protected final Bundle _Bundle = new Bundle();

        protected ProgressDialogFragment newInstance() {
            return new ProgressDialogFragment();
        }

        public ProgressDialogFragment get() {
            ProgressDialogFragment dialog = newInstance();
            dialog.setArguments(_Bundle);

            return dialog;
        }

        private static final String KEY_MESSAGE = "MESSAGE";

        private static final String KEY_MAX = "MAX";

        private static final String KEY_PROGRESS_STYLE = "PROGRESS_STYLE";

        private static final String KEY_ANIMATED_ROTATE_CONTENT = "ANIMATED_ROTATE_DRAWABLE";

    }

    public boolean setProgress(int progress) {
        // The cast holds for dialogs made by onCreateDialog below, which returns this
        // ProgressDialog type.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog == null) {
            return false;
        }

        dialog.setProgress(progress);
        return true;
    }

    public boolean setMessage(int messageID) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog == null) {
            return false;
        }

        dialog.setMessage(getResources().getText(messageID));
        return true;
    }

    /**
     * The framework recreates fragments through this empty constructor; every setting arrives
     * through the arguments bundle.
     */
    public ProgressDialogFragment() {

    }

    @Override
    public ProgressDialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Passes the theme set on this DialogFragment, as returned by getTheme().
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());

        dialog.setCanceledOnTouchOutside(false); //阻止点击空白处取消
        dialog.setMessage(getResources().getText(Builder.getMessage(args)));
        dialog.setMax(Builder.getMax(args));
        dialog.setProgressStyle(Builder.getProgressStyle(args));

        int id = Builder.getAnimatedRotateContent(args);
        // Only a stored drawable ID replaces the indeterminate drawable; otherwise the dialog
        // keeps its default one.
        if (id >= 0) {
            Drawable drawable = getResources().getDrawable(id);
            dialog.setIndeterminateDrawable(
                    AnimatedRotateDrawable.wrap(drawable, 150, 12));
        }

        return dialog;
    }
}

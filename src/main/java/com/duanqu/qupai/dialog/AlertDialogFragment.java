/*
 * Shows an alert dialog whose text and buttons come from resource IDs stored in the fragment's
 * argument bundle. The nested Builder writes those IDs under fixed keys and its static getters
 * read them back, defaulting to 0. onCreateDialog always sets the message but adds the title and
 * each button only for IDs above 0, registering this fragment as the click listener. A click
 * dismisses the dialog and passes the button code, plus the stored intent for the positive button,
 * to FragmentUtil.onResult.
 */
package com.duanqu.qupai.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.android.app.FragmentUtil;

public class AlertDialogFragment
        extends    DialogFragment
        implements DialogInterface.OnClickListener {

    private final static String KEY_MESSAGE = "MESSAGE";

    private final static String KEY_POSITIVE = "POSITIVE";
    private final static String KEY_NEGATIVE = "NEGATIVE";
    private final static String KEY_NEUTRAL  = "NEUTRAL";
    private final static String KEY_TITLE    = "TITLE";

    private final static String KEY_POSITIVE_INTENT  = "POSITIVE_INTENT";

    /**
     * Inherits get() from DialogBuilder, which creates the fragment through newInstance() and
     * attaches the collected bundle as its arguments.
     */
    public static class Builder extends DialogBuilder{

        public Builder setTitle(int title) {
            _Data.putInt(KEY_TITLE, title);
            return this;
        }

        public static int getTitle(Bundle args) {
            return args.getInt(KEY_TITLE, 0);
        }


        public Builder setNegative(int id) {
            _Data.putInt(KEY_NEGATIVE, id);
            return this;
        }

        public static int getNegative(Bundle args) {
            return args.getInt(KEY_NEGATIVE, 0);
        }

        public Builder setPositive(int id) {
            _Data.putInt(KEY_POSITIVE, id);
            return this;
        }

        public static int getPositive(Bundle args) {
            return args.getInt(KEY_POSITIVE, 0);
        }

        public Builder setNeutral(int id) {
            _Data.putInt(KEY_NEUTRAL, id);
            return this;
        }

        public static int getNeutral(Bundle args) {
            return args.getInt(KEY_NEUTRAL, 0);
        }

        public Builder setMessage(int id) {
            _Data.putInt(KEY_MESSAGE, id);
            return this;
        }

        public static int getMessage(Bundle args) {
            return args.getInt(KEY_MESSAGE, 0);
        }

        /**
         * Stores a Parcelable intent that getIntent hands back only for the positive button.
         */
        public Builder setPositiveIntent(Intent intent) {
            _Data.putParcelable(KEY_POSITIVE_INTENT, intent);
            return this;
        }

        /**
         * Returns the stored intent for BUTTON_POSITIVE, or null if none was set; every other
         * button code falls through to null, e.g. BUTTON_NEGATIVE yields null.
         */
        public static Intent getIntent(Bundle args, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    return args.<Intent>getParcelable(KEY_POSITIVE_INTENT);
            }

            return null;
        }

        @Override
        protected Fragment newInstance() {
            return new AlertDialogFragment();
        }
    }

    /**
     * Shortcut that skips the Builder; no title or neutral button is stored, so both read back as
     * 0 and are left out of the dialog.
     */
    public static AlertDialogFragment newInstance(int message, int positive, int negative) {
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE, message);
        args.putInt(KEY_POSITIVE, positive);
        args.putInt(KEY_NEGATIVE, negative);

        AlertDialogFragment dlg = new AlertDialogFragment();
        dlg.setArguments(args);

        return dlg;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all configuration
     * must live in the arguments bundle.
     */
    public AlertDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());

        builder.setMessage(Builder.getMessage(args));

        {
            int id=Builder.getTitle(args);
            // A title of 0 means none was set, so the dialog is shown without a title.
            if(id > 0) {
                builder.setTitle(id);
            }
        }

        {
            int id=Builder.getPositive(args);
            if(id > 0) {
                builder.setPositiveButton(id, this);
            }
        }

        {
            int id=Builder.getNegative(args);
            if(id > 0) {
                builder.setNegativeButton(id, this);
            }
        }
        {
            int id=Builder.getNeutral(args);
            if(id > 0) {
                builder.setNeutralButton(id, this);
            }
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();

        final Bundle args = getArguments();

        FragmentUtil.onResult(this, which, Builder.getIntent(args, which));
    }
}

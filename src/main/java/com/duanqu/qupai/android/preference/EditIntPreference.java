/*
 * A text-entry preference that stores its value as an int rather than a string. Typed text is
 * parsed before saving, the XML default is read as an int, and the saved int is turned back into
 * text when the preference is first set up, so all three agree.
 */
package com.duanqu.qupai.android.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditIntPreference extends EditTextPreference {
    @TargetApi(21)
    public EditIntPreference(Context context, AttributeSet attrs, int defStyleAttr
            ,int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditIntPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditIntPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public EditIntPreference(Context context) {
        this(context, null);
    }
    /**
     * Returning false tells the framework nothing was saved. A valid entry such as "42" is stored
     * through persistInt as 42.
     */
    protected boolean persistString(String value) {
        // Empty or non-numeric input is not stored.
        int ivalue;
        try {
            ivalue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        return persistInt(ivalue);
    }

    /**
     * Reads the XML default as an integer, with 0 when the attribute is not defined, so
     * onSetInitialValue can cast it to Integer.
     */
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }

    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, a missing saved value gives 0. Otherwise defaultValue must be a non-null
        // Integer, or the unboxing throws.
        int value = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
        setText(Integer.toString(value));
    }

}

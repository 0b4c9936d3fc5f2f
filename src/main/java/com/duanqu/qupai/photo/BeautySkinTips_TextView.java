/*
 * Shows one-off text tips as beauty skin is turned on or off. Two preference flags remember which
 * tips have been shown, and the text is hidden after a delay posted on the view itself.
 */
package com.duanqu.qupai.photo;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;

/**
 * The text tips for beauty skin, with the recorder page's preference keys: the "on" tip is shown
 * the first time it is turned on, and the "off" tip the first time after that it is turned off.
 * Each tip shows for two seconds.
 */
public class BeautySkinTips_TextView implements PhotoBeautySkinListener.OnBeautyEnabledListener {

    private static final String KEY_TIPS_OPEN = "BEAUTYTIPSOPEN";
    private static final String KEY_TIPS_CLOSE = "BEAUTYTIPSCLOSE";
    private static final long TIP_DURATION = 2000;

    private final TextView mTextView;
    private final SharedPreferences mPrefs;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mTextView.setVisibility(View.INVISIBLE);
        }
    };

    BeautySkinTips_TextView(TextView view, SharedPreferences prefs) {
        mTextView = view;
        mPrefs = prefs;
    }

    @Override
    public void onBeautyEnabled(boolean enabled) {
        if (enabled) {
            // The open flag defaults to true, so the first enable shows the tip. Clearing that
            // flag and setting the close flag arms the off tip for the next disable.
            if (mPrefs.getBoolean(KEY_TIPS_OPEN, true)) {
                show(R.string.qupai_beautyskin_open);
                mPrefs.edit().putBoolean(KEY_TIPS_OPEN, false).putBoolean(KEY_TIPS_CLOSE, true).commit();
            }
        } else if (mPrefs.getBoolean(KEY_TIPS_CLOSE, false)) {
            show(R.string.qupai_beautyskin_close);
            // Clearing the close flag makes the off tip one-off. Within this class that flag is
            // only set together with clearing the open flag.
            mPrefs.edit().putBoolean(KEY_TIPS_CLOSE, false).commit();
        }
    }

    private void show(int text) {
        mTextView.setText(text);
        mTextView.setVisibility(View.VISIBLE);
        // Dropping the pending hide first restarts the two-second window when tips come in quick
        // succession.
        mTextView.removeCallbacks(mHide);
        mTextView.postDelayed(mHide, TIP_DURATION);
    }
}

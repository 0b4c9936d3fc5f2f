/*
 * A balloon overlay that shows one coaching tip at a time while the user records. Tips are chosen
 * from clip-list and clip-progress callbacks. Which tips may still show is loaded from a
 * preference bitmask when the view is created, and the stored mask is then reset to zero, so tips
 * appear in one session only. Each tip index points to a child view id, and the ViewStack switches
 * to that child.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.widget.FrameLayout;
import com.duanqu.qupai.widget.control.ViewStack;
import com.duanqu.qupai.widget.overlay.BalloonOverlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import java.util.BitSet;
import java.util.concurrent.TimeUnit;

class RecordingTip extends BalloonOverlay
        implements ClipManager.Listener, ClipManager.OnClipChangeListener {

    private static final String TAG = "RecordingTip";

    private static final String PREF_STATE_SET = "com.duanqu.qupai.tutorial.RecordingTipFragment.STATE_SET";

    /**
     * Before the first view creation the key is unset, so the default, which is non-zero, gives
     * true. Once onCreateView has stored zero, this returns false.
     */
    public static boolean isEnabled(SharedPreferences prefs) {
        final int set = prefs.getInt(PREF_STATE_SET, 0xFFFFFFFF);
        return set != 0;
    }

    private static final int TIP_BEFORE_START = 0;//等待开始录制时
    private static final int TIP_PROGRESS = 1;
    private static final int TIP_FIRST_STOP = 2;
    private static final int TIP_RECORDING = 3;
    private static final int TIP_STOP = 4;
    private static final int EVENT_COUNT =5;

    /**
     * Maps each tip index to the id of its child view in the coach-mark layout.
     */
    private final int[] _MessageList = new int[EVENT_COUNT];


    /**
     * Bit i set means tip i may still be shown.
     */
    private final BitSet _Set = new BitSet(EVENT_COUNT);
    private final ViewStack _ViewStack = new ViewStack(EVENT_COUNT - 1);

    public RecordingTip(ClipManager cm, SharedPreferences prefs) {
        _Prefs = prefs;
        _MinDurationNano = cm.getMinDurationNano();
        _MaxDurationNano = cm.getMaxDurationNano();

        _MessageList[TIP_BEFORE_START] = R.id.tip_before_start;
        _MessageList[TIP_PROGRESS] = R.id.tip_progress;
        _MessageList[TIP_FIRST_STOP] = R.id.tip_first_stop;
        _MessageList[TIP_RECORDING] = R.id.tip_recording;
        _MessageList[TIP_STOP] = R.id.tip_stop;

        setLayout(R.layout.coach_mark_qupai_recorder);
        setAnchor(R.id.anchor);
        setAnchorReference(Gravity.CENTER);
        setAutoVisibility(false);
    }

    private final SharedPreferences _Prefs;
    private final long _MinDurationNano;
    private final long _MaxDurationNano;

    @Override
    public void onCreateView(OverlayManager ui, FrameLayout root) {
        Context ctx = ui.getActivity();
        final boolean is_long = ctx.getResources().getBoolean(R.bool.qupai_is_long_screen);
        final int v_gravity = is_long ? Gravity.TOP : Gravity.BOTTOM;

        setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutGravity(Gravity.LEFT | v_gravity);
        setLayoutReference(Gravity.CENTER_HORIZONTAL | v_gravity);
        super.onCreateView(ui, root);

        // toSeconds truncates, for example 2,500,000,000 ns becomes 2 seconds in the tip text.
        final int min_sec = (int) TimeUnit.NANOSECONDS.toSeconds(_MinDurationNano);
        final int max_sec = (int) TimeUnit.NANOSECONDS.toSeconds(_MaxDurationNano);

        final String recording_2_text = ctx.getString(
                R.string.qupai_video_recorder_tip_recording_2,
                min_sec,
                max_sec
        );
        TextView recording_2 = (TextView) getContentView().
                findViewById(R.id.txt_tip_recording_2);
        recording_2.setText(recording_2_text);

        // An unset key defaults to 0x1F, binary 11111, so bits 0 to 4 are set and all five tips
        // are enabled.
        final int value = _Prefs.getInt(PREF_STATE_SET, 0x1F);
        for (int i = 0; i < EVENT_COUNT; ++i) {
            if ((value & (1 << i)) > 0) {
                _Set.set(i);
            }
        }
        // Written with commit, not apply, so the zero is stored before this method returns. Later
        // sessions then start with an empty set.
        _Prefs.edit().putInt(PREF_STATE_SET, 0).commit();

        ViewGroup group = (ViewGroup) getContentView();
        final int children_count = group.getChildCount();
        // Every child of the content view goes into the ViewStack, so each id in _MessageList must
        // belong to one of these children.
        for (int i = 0; i < children_count; ++i) {
            _ViewStack.addView(group.getChildAt(i));
        }
    }

    @Override
    public void onStart(OverlayManager ui) {
        super.onStart(ui);
        sendEvent(TIP_BEFORE_START);
    }

    private boolean wantEvent(int event) {
        return _Set.get(event);
    }

    /**
     * Returns false, without showing anything, when the tip's bit is clear. Only TIP_RECORDING
     * ever gets cleared, so the other tips can show again.
     */
    private boolean sendEvent(int event) {
        if (!wantEvent(event)) {
            return false;
        }

        showMessageForEvent(event);

        return true;
    }

    private void clearEvent(int event) {
        _Set.clear(event);
    }

    public void showMessageForEvent(int event) {
        _ViewStack.setActiveViewID(_MessageList[event]);
    }

    @Override
    public void onClipListChange(ClipManager cm, int clip_count) {
        // With clip_count 2, more than one clip and the minimum duration reached give TIP_STOP. In
        // the default branch that same case shows nothing new.
        switch (clip_count) {
            case 2:
                if (cm.isEmpty()) {
                    sendEvent(TIP_BEFORE_START);
                } else {
                    if(cm.getClipCount() != 1 && cm.isMinDurationReached()) {
                        sendEvent(TIP_STOP);
                    } else {
                        sendEvent(TIP_FIRST_STOP);
                    }
                }
                break;
            default:
                if (cm.isEmpty()) {
                    sendEvent(TIP_BEFORE_START);
                } else if(cm.getClipCount() != 1 && cm.isMinDurationReached()) {
                } else {
                    sendEvent(TIP_FIRST_STOP);
                }
                break;
        }
    }

    @Override
    public void onClipChange(ClipManager cm, Clip clip) {
        if (!cm.isRecording()) {
            return;
        }

        final int duration = cm.getDuration();
        // Ignores clip changes until the duration reported by the clip manager reaches 500, so
        // very short progress does not switch the tip.
        if (duration < 500) {
            return;
        }

        if (!cm.isMinDurationReached()) {
            sendEvent(TIP_PROGRESS);
        } else if (cm.isMinDurationReached()) {
            // The recording tip is cleared right after it is shown, so it appears at most once.
            sendEvent(TIP_RECORDING);
            clearEvent(TIP_RECORDING);
        }
    }

    public void setVisible(boolean visible) {
        View view = getContentView();
        // Before onCreateView the content view is null and this call does nothing.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

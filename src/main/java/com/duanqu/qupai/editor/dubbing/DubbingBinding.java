/*
 * Wires three controls of the inflated dubbing view to the session: holding the capture button
 * records, the next button forwards to the session client, and cancel acts as a back press. The
 * constructor registers the binding with the session, which then calls onRecorderStart,
 * onRecorderStop and onAmplitudeChange to show the amplitude bar and enable the next button.
 * Tracker events are sent on record start, confirm and cancel.
 */
package com.duanqu.qupai.editor.dubbing;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.MathUtil;
import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;

/**
 * 管理界面控件，绑定用户操作，把事件处理、json/数据转换的工作交由session或client完成.
 */
@AutoFactory
class DubbingBinding {

    /**
     * 录音音量变化范围
     */
    private static final float RANGE_FROM = 0.2f;
    /**
     * On the log scale used below, amplitudes at or under RANGE_FROM show an empty bar, those at
     * or over RANGE_TO a full one, with a linear map in between.
     */
    private static final float RANGE_TO = 0.9f;

    private final Activity _Activity;
    private final ProgressBar _AmplitudeBar;
    private final View _NextStepButton;

    private final DubbingSession    _Session;
    private final DubbingSessionClient _Client;
    private final Tracker _Tracker;


    /**
     * The amplitude bar starts hidden and the next button disabled until the session reports its
     * first recorder start.
     */
    DubbingBinding(View root,
                   @Provided DubbingSession session,
                   @Provided Activity activity,
                   @Provided Tracker tracker) {
        _Session = session;
        _Client = session.getClient();
        _Activity = activity;
        _Tracker = tracker;
        session.setBinding(this);
        _AmplitudeBar = (ProgressBar) root.findViewById(R.id.amplitude_bar);
        _NextStepButton = root.findViewById(R.id.btn_next);

        _NextStepButton.setOnClickListener(new NextOnClick());
        root.findViewById(R.id.btn_dubbing_cancel).setOnClickListener(new BackOnClick());
        root.findViewById(R.id.btn_capture).setOnTouchListener(new CaptureOnTouch());
        _AmplitudeBar.setVisibility(View.GONE);
        _NextStepButton.setEnabled(false);
    }

    public void onAmplitudeChange(int amplitude) {

        // Log of the amplitude relative to the 16-bit peak 32767. Example: 181 gives about 5.198 /
        // 10.397 = 0.5, and 32767 gives 1.0.
        float value = (float) Math.log(amplitude) / (float) Math.log(32767d);

        // Continuing the example: (0.5 - 0.2) / 0.7 = 0.4286, and the range passed is 0 to 1; an
        // amplitude of 1 gives 0 and maps below the range.
        float result = MathUtil.clamp((value - RANGE_FROM) / (RANGE_TO - RANGE_FROM), 0f, 1f);

        // Scales to the bar's own maximum; with a max of 100, 0.4286 rounds to 43.
        int level =  Math.round(result * _AmplitudeBar.getMax());

        _AmplitudeBar.setProgress(level);
    }

    public void onRecorderStart() {
        _Tracker.sendEvent("voice_record", _Activity);
        _AmplitudeBar.setVisibility(View.VISIBLE);
        // The next button is enabled on the first start and nothing in this class disables it
        // again.
        _NextStepButton.setEnabled(true);
    }

    public void onRecorderStop() {
        // Only the bar is hidden, so the next button stays enabled after a recording.
        _AmplitudeBar.setVisibility(View.GONE);
    }

    void requestNextStep() {
        _Tracker.sendEvent("voice_confirm", _Activity);
        // The next step goes to the session client, not the session.
        _Client.nextStep();
    }

    void requestStartRecord() {
        _Session.startRecord();
    }

    void requestStopRecord() {
        _Session.stopRecord();
    }

    void requestCancel() {
        _Tracker.sendEvent("voice_cancel", _Activity);
        // Cancel reuses the activity's back handling, so it leaves this screen the same way the
        // system back key does.
        _Activity.onBackPressed();
    }

    private class NextOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            requestNextStep();
        }
    }

    private class BackOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            requestCancel();
        }
    }

    private class CaptureOnTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Recording lasts while the finger is down. ACTION_CANCEL also stops it, so an
            // interrupted gesture does not leave the recorder running.
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    requestStartRecord();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    requestStopRecord();
                    break;

                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    }
}

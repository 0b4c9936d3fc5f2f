/*
 * Runs the self-timer countdown display and fires the photo capture when the count reaches zero.
 * onTimerStart shows a tip and posts a start message after the initial delay. The handler callback
 * sends each message back into startCountDown or countDown, which play the sound and restart the
 * animation each interval while mDelaySeconds drops. onTimerStop undoes whichever phase is active,
 * telling them apart by whether _Player is set, and removes both kinds of pending message.
 */
package com.duanqu.qupai.photo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.recorder.RecorderPrefs;

public class PhotoCountDownTipsListener implements PhotoCountDownListener.OnTimerListener {

    private final TextView _CountDownText;
    private final View _CountDownTip;
    private final View _TimerButton;
    private final Animator _Animator;
    private Handler mHandler;
    private PhotoCaptureListener mCaptureListener;
    private int mDelaySeconds;
    private MediaPlayer _Player;
    private RecorderPrefs mPrefs;

    /**
     * Finds the views under root, ties the animator to the countdown text, and opens the
     * activity's private shared preferences under a null name for RecorderPrefs.
     */
    PhotoCountDownTipsListener(
            View root, Fragment fragment, PhotoCaptureListener capture) {
        _CountDownText = (TextView)root.findViewById(R.id.photo_text_self_timer_countdown);
        _CountDownTip = root.findViewById(R.id.photo_tip_self_timer_countdown);
        _TimerButton = root.findViewById(R.id.photo_btn_self_timer);
        // Activating the tip's icon makes its drawable show the active state while the tip is
        // visible.
        _CountDownTip.findViewById(R.id.photo_ic_self_timer_countdown).setActivated(true);

        _Animator = AnimatorInflater.loadAnimator(
                root.getContext(), R.animator.qupai_self_timer_countdown);
        _Animator.setTarget(_CountDownText);

        // CALLBACK is a field initializer, so it is already assigned when this constructor body
        // runs even though it is declared further down.
        mHandler = new Handler(CALLBACK);
        mCaptureListener = capture;
        mPrefs = new RecorderPrefs(fragment.getActivity().getSharedPreferences(
                (String) null, Activity.MODE_PRIVATE));
    }

    @Override
    public void onTimerStart() {
        // The use counter goes up on every start, and the cancel hint is added only when the
        // preferences ask for it.
        mPrefs.increaseSelfTimerUseCount();
        _CountDownTip.setVisibility(View.VISIBLE);
        if (mPrefs.hasSelfTimerCancelTip()) {
            _CountDownTip.findViewById(R.id.photo_tip_self_timer_countdown_cancel)
                    .setVisibility(View.VISIBLE);
        }
        // The message carries this as obj so the shared callback can call back into this instance.
        Message msg = mHandler.obtainMessage(WHAT_COUNTDOWN_START, this);
        mHandler.sendMessageDelayed(msg, mPrefs.getSelfTimerInitialDelay());
    }

    @Override
    public void onTimerStop() {
        // A non-null player means startCountDown has already run and the number is on screen;
        // otherwise only the tip is showing.
        if (null != _Player) {
            _Player.release();
            _Player = null;
            _Animator.cancel();
            _CountDownText.setVisibility(View.GONE);
        } else {
            _CountDownTip.setVisibility(View.GONE);
            _CountDownTip.findViewById(R.id.photo_tip_self_timer_countdown_cancel)
                    .setVisibility(View.GONE);
        }
        // Removing both kinds clears whichever phase is queued, so no delayed message can start a
        // countdown or a capture after the stop.
        mHandler.removeMessages(WHAT_COUNTDOWN_START);
        mHandler.removeMessages(WHAT_COUNTDOWN_ONGOING);
    }

    /**
     * These are constant variables, so they can be used as case labels in CALLBACK.
     */
    private final int
            WHAT_COUNTDOWN_START = 1,
            WHAT_COUNTDOWN_ONGOING = 2;

    private Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The instance comes from msg.obj, and returning true marks every message as handled.
            PhotoCountDownTipsListener that = (PhotoCountDownTipsListener)msg.obj;
            switch (msg.what) {
                case WHAT_COUNTDOWN_START:
                    that.startCountDown();
                    break;
                case WHAT_COUNTDOWN_ONGOING:
                    that.countDown();
                    break;
            }
            return true;
        }
    };

    /**
     * Switches from the tip to the countdown: it hides the tip, starts the sound and animation,
     * shows the starting number and schedules the first tick.
     */
    public void startCountDown() {
        _CountDownTip.setVisibility(View.GONE);
        _CountDownTip.findViewById(R.id.photo_tip_self_timer_countdown_cancel)
                .setVisibility(View.GONE);

        _Player = MediaPlayer.create(_CountDownText.getContext(), R.raw.qupai_stop_timer_countdown);
        _Player.start();

        _Animator.start();

        _CountDownText.setVisibility(View.VISIBLE);
        // Converts the delay from milliseconds to whole seconds. For example, 3000 ms shows 3.
        mDelaySeconds = (int)(mPrefs.getSelfTimerDelay() / 1000);
        _CountDownText.setText(Integer.toString(mDelaySeconds));

        Message msg = mHandler.obtainMessage(WHAT_COUNTDOWN_ONGOING, this);
        mHandler.sendMessageDelayed(msg, mPrefs.getSelfTimerInterval());
    }

    public void countDown() {
        // Each tick subtracts the interval in seconds, and the loop ends only when the count lands
        // exactly on zero. For example, a 3000 ms delay with a 1000 ms interval shows 3, 2 and 1,
        // then captures.
        mDelaySeconds -= mPrefs.getSelfTimerInterval() / 1000;
        if (mDelaySeconds == 0) {
            // At zero it tears down the sound and text, turns off the timer button, and triggers
            // the capture listener with a null view.
            _Player.release();
            _Player = null;
            _Animator.cancel();
            _CountDownText.setVisibility(View.GONE);
            _TimerButton.setActivated(false);
            mCaptureListener.onClick(null);
        } else {
            // Cancelling before starting makes the animation replay from its beginning on each
            // tick.
            _Animator.cancel();
            _Animator.start();
            _CountDownText.setText(Integer.toString(mDelaySeconds));
            Message msg = mHandler.obtainMessage(WHAT_COUNTDOWN_ONGOING, this);
            mHandler.sendMessageDelayed(msg, mPrefs.getSelfTimerInterval());
        }
    }
}

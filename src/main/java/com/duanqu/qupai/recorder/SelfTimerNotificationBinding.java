/*
 * Registers itself with the timer model and reacts to each tick. The start event shows the tips.
 * The first positive tick switches to the number and starts the sound. Later ticks change the
 * number when the whole second changes, and a tick of zero or less hides everything.
 */
package com.duanqu.qupai.recorder;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the self-timer: a tip through the initial delay, then the seconds left with a sound and
 * an animation per number, until recording starts or the timer stops.
 */
public class SelfTimerNotificationBinding implements SelfTimerModel.OnTimerListener {

    private final TextView _CountDownText;
    private final View _CountDownTip;
    private final View _CountDownCancelTip;
    private final Animator _Animator;
    private final RecorderPrefs _Prefs;

    /**
     * Non-null while the numbers count down.
     */
    private MediaPlayer _Player;
    /**
     * The last number shown. It is set to 0 before the first tick, so the first tick always draws
     * a number.
     */
    private int _Seconds;

    public SelfTimerNotificationBinding(View root, SelfTimerModel model) {
        _CountDownText = (TextView) root.findViewById(R.id.text_self_timer_countdown);
        _CountDownTip = root.findViewById(R.id.tip_self_timer_countdown);
        _CountDownCancelTip = _CountDownTip.findViewById(R.id.tip_self_timer_countdown_cancel);

        _Animator = AnimatorInflater.loadAnimator(root.getContext(), R.animator.qupai_self_timer_countdown);
        _Animator.setTarget(_CountDownText);

        _Prefs = model.getPrefs();
        model.setOnTimerListener(this);
    }

    /**
     * started comes once with the whole delay; each later tick brings the milliseconds left, 0 or
     * less when recording starts, -1 when the timer stops.
     */
    @Override
    public void onTimer(SelfTimerModel self, boolean started, int delay) {
        if (started) {
            _CountDownTip.setVisibility(View.VISIBLE);
            // The number stays hidden until the first tick.
            if (_Prefs.hasSelfTimerCancelTip()) {
                _CountDownCancelTip.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (delay <= 0) {
            hide();
            return;
        }

        // A null player marks the first tick of a countdown. Here the tips give way to the number
        // and the sound starts, once per countdown.
        if (_Player == null) {
            _CountDownTip.setVisibility(View.GONE);
            _CountDownCancelTip.setVisibility(View.GONE);

            _Player = MediaPlayer.create(_CountDownText.getContext(), R.raw.qupai_stop_timer_countdown);
            _Player.start();
            _CountDownText.setVisibility(View.VISIBLE);
            _Seconds = 0;
        }

        // Whole seconds left, rounded up: 4200 ms shows 5.
        final int seconds = (delay + 999) / 1000;
        // Several ticks within one second leave the number and its animation alone; for example,
        // 2900 and 2100 both show 3.
        if (seconds != _Seconds) {
            _Seconds = seconds;
            _CountDownText.setText(Integer.toString(seconds));
            // Cancelling first restarts the animation from its beginning for each new number.
            _Animator.cancel();
            _Animator.start();
        }
    }

    private void hide() {
        if (_Player != null) {
            // Released and cleared so that the next countdown's first tick creates a new player.
            _Player.release();
            _Player = null;
        }
        _Animator.cancel();
        _CountDownText.setVisibility(View.GONE);
        _CountDownTip.setVisibility(View.GONE);
        _CountDownCancelTip.setVisibility(View.GONE);
    }
}

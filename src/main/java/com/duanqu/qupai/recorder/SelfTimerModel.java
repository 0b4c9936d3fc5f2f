/*
 * Runs the self-timer countdown and then asks the session to start recording. startSelfTimer makes
 * this model the session's initiator and schedules a handler message. Each tick re-arms itself at
 * the preference interval until the start time is reached. The timer counts as running while the
 * session holds this model as initiator.
 */
package com.duanqu.qupai.recorder;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.tracking.Tracker;

import java.util.HashMap;
import java.util.Map;

public class SelfTimerModel
        implements RecorderSession.Initiator
{
    private static final int WHAT_TIMER = 0;

    public
    interface OnTimerListener {

        /**
         * @param delay in milliseconds
         */
        void
        onTimer(SelfTimerModel self, boolean started, int delay);
    }

    public
    SelfTimerModel(RecorderSession session, RecorderPrefs prefs) {
        _Session = session;
        _Prefs = prefs;

        _Handler = new Handler(CALLBACK);
    }

    public RecorderPrefs
    getPrefs() {
        return _Prefs;
    }

    public void
    setOnTimerListener(OnTimerListener timer_listener) {
        _OnTimerListener = timer_listener;
    }

    public RecorderSession
    getSession() {
        return _Session;
    }


    /**
     * Returns early if the session refuses this initiator or the duration limit is reached. Times
     * are in milliseconds: with an initial delay of 1000, a delay of 3000 and now at 50000, the
     * first tick is at 51000, the start is due at 54000, and the listener is told 4000.
     */
    public void
    startSelfTimer(Tracker _Tracker) {

        if( ! _Session.attachInitiator(this)) {
            return;
        }

        if(_Session.isDurationLimitReached()) {
            return;
        }

        _Prefs.increaseSelfTimerUseCount();

        int initial_delay = _Prefs.getSelfTimerInitialDelay();
        int      delay    = _Prefs.getSelfTimerDelay();
        long timer_start = System.nanoTime() / 1000 / 1000 + initial_delay;
        _StartTimestamp = timer_start + delay;

        if(null != _OnTimerListener) {
            _OnTimerListener.onTimer(this, true, initial_delay + delay);
        }
        Map map = new HashMap();
        map.put("front",_Session.getCamera().isFrontCamera()?1:0);
        map.put("countDown", 1);
        map.put("beauty", _Session.getBeautyOn()?1:0);
        _Tracker.track(R.id.qupai_event_record_start, map);
        Message msg = _Handler.obtainMessage(WHAT_TIMER, this);

        _Handler.sendMessageAtTime(msg, timer_start);
    }

    public void
    stopSelfTimer() {
        // After detaching, isStarted is false. removeMessages cancels any pending tick, and -1
        // tells the listener the countdown has ended.
        _Session.detachInitiator(this);
        _Handler.removeMessages(WHAT_TIMER);

        if (null != _OnTimerListener) {
            _OnTimerListener.onTimer(this, false, -1);
        }
    }

    public boolean
    isStarted() {
        return _Session.getInitiator() == this;
    }

    @Override
    public void
    onDetachInitiator(RecorderSession session) {
        stopSelfTimer();
    }

    /**
     * Reports the milliseconds left, then either requests the start or re-arms. With an interval
     * of 1000 and the start due at 54000, a tick at 51000 reports 3000 and re-arms for 52000; the
     * min stops the last tick from passing the start time. A refused start stops the timer.
     */
    private void
    onTimer() {
        long now = System.nanoTime() / 1000 / 1000;
        if(null != _OnTimerListener) {
            _OnTimerListener.onTimer(this, false, (int)(_StartTimestamp - now));
        }
        if(now >= _StartTimestamp) {
            boolean succ = _Session.requestRecorderStart(this);
            if(!succ) {
                stopSelfTimer();
            }
        } else {
            Message msg = _Handler.obtainMessage(WHAT_TIMER, this);

            long time = Math.min(now + _Prefs.getSelfTimerInterval(), _StartTimestamp);

            _Handler.sendMessageAtTime(msg, time);
        }
    }

    /**
     * Static, so it holds no model; the target model travels in msg.obj, and each model has its
     * own handler.
     */
    private static
    final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean
        handleMessage(Message msg) {
            final SelfTimerModel self = (SelfTimerModel) msg.obj;
            switch (msg.what) {
                case WHAT_TIMER:
                    self.onTimer();
                    break;
            }
            return true;
        }
    };

    private final RecorderSession _Session;
    private final Handler _Handler;
    private final RecorderPrefs _Prefs;

    private OnTimerListener _OnTimerListener;
    private long          _StartTimestamp;
}

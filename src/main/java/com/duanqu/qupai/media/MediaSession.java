/*
 * Runs a set of MediaElements on a dedicated HandlerThread and tracks an IDLE, STARTED or DEAD
 * state. start(), stop() and release() are called from other threads and post session messages to
 * that thread's handler. start() and stop() then block on this object's monitor until the
 * handler's notifyState records the new state. The thread's looper also hosts the MessageQueue
 * that elements use for native messages. The start time is stored so element timestamps can be
 * converted to and from uptime milliseconds.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.MessageQueue;
import com.duanqu.qupai.utils.ThreadUtil;

import java.util.ArrayList;

public class MediaSession extends ANativeObject {

    private static final String TAG = "MediaSession";

    /**
     * The thread must be started before getLooper() can return its looper. Creating MessageQueue
     * with that foreign looper blocks until its native part is initialized on the session thread.
     */
    public MediaSession() {
        _Thread.start();
        final Looper looper = _Thread.getLooper();

        _MessageQueue = new MessageQueue(looper);
        _Handler = new Handler(looper, CALLBACK);
    }

    public MessageQueue getMessageQueue() {
        return _MessageQueue;
    }

    public Looper getLooper() {
        return _Thread.getLooper();
    }

    public void addElement(MediaElement element) {

        _ElementList.add(element);
    }

    /**
     * Elements are prepared in insertion order. The first negative result is logged and returned,
     * and later elements are not prepared; 0 means all succeeded.
     */
    public int prepare() {

        for (MediaElement el : _ElementList) {
            final int rv = el.prepare(this);

            if (rv < 0) {
                Log.e(TAG, "prepare failed: " + el + " " + rv);
                return rv;
            }
        }

        return 0;
    }

    /**
     * Allowed only from IDLE. The caller blocks until onStart sets STARTED, and that can only
     * happen on the session thread. So this must be called from another thread.
     */
    public synchronized void start(boolean paused) {

        if (State.IDLE != _State) {
            Log.w(TAG, "start called in state " + _State);
            return;
        }

        _Handler.obtainMessage(
                paused ? MediaEvent.SESSION_START_PAUSED
                        : MediaEvent.SESSION_START, this)
                .sendToTarget();
        while (_State != State.STARTED) {
            ThreadUtil.wait(this);
        }
    }

    /**
     * Mirror of start(): allowed only from STARTED, it blocks until onStop returns the state to
     * IDLE.
     */
    public synchronized void stop() {

        if (State.STARTED != _State) {
            Log.w(TAG, "stop called in state " + _State);
            return;
        }

        _Handler.obtainMessage(MediaEvent.SESSION_STOP, this).sendToTarget();

        while (_State != State.IDLE) {
            ThreadUtil.wait(this);
        }
    }

    /**
     * Milliseconds since onStart: started at uptime 10000 and read at 10250, this gives 250.
     * Before the first start, _StartTimestamp is 0, so the raw uptime is returned.
     */
    public long getCurrentTimestamp() {

        return SystemClock.uptimeMillis() - _StartTimestamp;
    }

    public long getAbsoluteTime(long pts) {

        return _StartTimestamp + pts;
    }

    /**
     * After posting the release, this joins the thread. The join returns once onRelease has quit
     * the looper.
     */
    public void release() {

        synchronized (this) {
            if (State.IDLE != _State) {
                throw new IllegalStateException("release called in state "
                        + _State);
            }
        }

        _Handler.obtainMessage(MediaEvent.SESSION_RELEASE, this).sendToTarget();

        ThreadUtil.join(_Thread);
    }

    private synchronized void notifyState(State state) {

        _State = state;

        notifyAll();
    }

    /**
     * The start time is stamped before any element starts, so their timestamps share this origin.
     * Element start results are ignored.
     */
    private void onStart(boolean paused) {

        _StartTimestamp = SystemClock.uptimeMillis();

        for (MediaElement el : _ElementList) {
            el.start(this, paused);
        }
        notifyState(State.STARTED);
    }

    /**
     * Flush and stop both run in reverse insertion order. Every element is flushed before any
     * element is stopped.
     */
    private void onStop() {

        for (int i = _ElementList.size() - 1; i >= 0; --i) {
            _ElementList.get(i).flush(this);
        }

        for (int i = _ElementList.size() - 1; i >= 0; --i) {
            _ElementList.get(i).stop(this);
        }

        notifyState(State.IDLE);
    }

    /**
     * Runs on the session thread. _MessageQueue.release() therefore takes its direct path instead
     * of posting to the looper that was just told to quit. Callers blocked in start() or stop()
     * can see the state become DEAD.
     */
    private void onRelease() {
        for (MediaElement el : _ElementList) {
            el.release();
        }

        notifyState(State.DEAD);

        _Thread.quit();

        _MessageQueue.release();
    }

    private enum State {
        IDLE, STARTED, DEAD,
    }

    private final HandlerThread _Thread = new HandlerThread(
            "MediaSession");
    private final MessageQueue _MessageQueue;
    private final Handler _Handler;
    private State _State = State.IDLE;
    private final ArrayList<MediaElement> _ElementList = new ArrayList<>();
    private long _StartTimestamp;

    private static final Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            final MediaSession session = (MediaSession) msg.obj;

            switch (msg.what) {
                case MediaEvent.SESSION_START:
                    session.onStart(false);
                    break;
                case MediaEvent.SESSION_STOP:
                    session.onStop();
                    break;
                case MediaEvent.SESSION_RELEASE:
                    session.onRelease();
                    break;
                case MediaEvent.SESSION_START_PAUSED:
                    session.onStart(true);
                    break;
            }

            return true;
        }
    };
}

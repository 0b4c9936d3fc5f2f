/*
 * Every lifecycle call goes through call(), which runs a state-checked task on the device looper
 * and blocks the caller until that task finishes. The state field and the hooks therefore only
 * ever run on that one thread. release also quits the thread the device started itself, once the
 * destroy task is done.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.duanqu.qupai.utils.ThreadUtil;

/**
 * A capture device that runs on one looper thread: its own thread when no looper is given.
 * create, start, stop and destroy run the subclass's hooks on that thread and return when they
 * are done, so after stop() no more data is written. A device goes
 * IDLE -create-> CREATED -start-> STARTED -stop-> CREATED -destroy-> IDLE; a call that doesn't
 * fit the state is ignored, and a hook that fails is reported to the callback as WHAT_ERROR.
 */
public abstract class ACaptureDevice {

    private static final String TAG = "ACaptureDevice";

    /**
     * Called on the device thread, from inside the lifecycle task that failed.
     */
    public interface Callback {
        void onCallback(ACaptureDevice device, int what);
    }

    /**
     * What the callback gets when onSetup, onCreate or onStart fails.
     */
    public static final int WHAT_ERROR = 1;

    private enum State {
        IDLE, CREATED, STARTED
    }

    /**
     * Null when a looper was passed in; only then is there a thread for release to quit.
     */
    private final HandlerThread _Thread;
    private final Looper _Looper;
    private final Handler _Handler;

    /**
     * Read and written only inside tasks run by call, so only on the looper thread, and it needs
     * no lock.
     */
    private State _State = State.IDLE;
    private Callback _Callback;

    protected ACaptureDevice(Looper looper, String name) {
        if (looper == null) {
            // Started here, so getLooper, which waits for the thread's looper to exist, returns a
            // ready one.
            _Thread = new HandlerThread(name != null ? name : getClass().getSimpleName());
            _Thread.start();
            _Looper = _Thread.getLooper();
        } else {
            _Thread = null;
            _Looper = looper;
        }
        _Handler = new Handler(_Looper);
    }

    public Looper getLooper() {
        return _Looper;
    }

    public void setCallback(Callback callback) {
        _Callback = callback;
    }

    public void create() {
        call(new Runnable() {
            @Override
            public void run() {
                if (_State != State.IDLE) {
                    Log.w(TAG, "create called in state " + _State);
                    return;
                }
                // onCreate runs only if onSetup succeeded; on either failure the state stays IDLE,
                // so create can be called again.
                if (!onSetup() || !onCreate()) {
                    notifyError();
                    return;
                }
                _State = State.CREATED;
            }
        });
    }

    public void start() {
        call(new Runnable() {
            @Override
            public void run() {
                if (_State != State.CREATED) {
                    Log.w(TAG, "start called in state " + _State);
                    return;
                }
                // On failure the state stays CREATED.
                if (!onStart()) {
                    notifyError();
                    return;
                }
                _State = State.STARTED;
            }
        });
    }

    public void stop() {
        call(new Runnable() {
            @Override
            public void run() {
                if (_State != State.STARTED) {
                    Log.w(TAG, "stop called in state " + _State);
                    return;
                }
                // onStop reports no failure, so the state always returns to CREATED.
                onStop();
                _State = State.CREATED;
            }
        });
    }

    /**
     * Stops first if started.
     */
    public void destroy() {
        call(new Runnable() {
            @Override
            public void run() {
                if (_State == State.IDLE) {
                    Log.w(TAG, "destroy called in state " + _State);
                    return;
                }
                doDestroy();
            }
        });
    }

    /**
     * Destroys the device if it is still created and ends its own thread; the device can't be
     * used after this.
     */
    public void release() {
        call(new Runnable() {
            @Override
            public void run() {
                if (_State != State.IDLE) {
                    doDestroy();
                }
            }
        });
        // Runs after call has returned, so the destroy task is finished before the thread is asked
        // to quit; a looper supplied by the caller is left running.
        if (_Thread != null) {
            _Thread.quitSafely();
            ThreadUtil.join(_Thread);
        }
    }

    private void doDestroy() {
        if (_State == State.STARTED) {
            onStop();
        }
        onDestroy();
        _State = State.IDLE;
    }

    /**
     * Gets the device ready (buffers, recorder); false if it can't be.
     */
    protected abstract boolean onSetup();

    /**
     * Starts capturing; false on failure.
     */
    protected abstract boolean onCreate();

    /**
     * Starts delivering the captured data; false on failure.
     */
    protected abstract boolean onStart();

    protected abstract void onStop();

    /**
     * Stops capturing and frees what onSetup and onCreate made.
     */
    protected abstract void onDestroy();

    private void notifyError() {
        // Read once into a local so a concurrent setCallback can't change it between the check and
        // the call.
        final Callback callback = _Callback;
        if (callback != null) {
            callback.onCallback(this, WHAT_ERROR);
        }
    }

    /**
     * Runs task on the device's thread and waits for it.
     */
    private void call(final Runnable task) {
        // Already on the device thread, so the task runs inline: posting and then waiting here
        // would block the very thread that has to run it.
        if (Looper.myLooper() == _Looper) {
            task.run();
            return;
        }

        // The array is both the completion flag and the lock the caller waits on.
        final boolean[] done = {false};
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Inside finally, so the waiting caller is released even when the task throws.
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            // Loops because a wait can return before the flag is set.
            while (!done[0]) {
                ThreadUtil.wait(done);
            }
        }
    }
}

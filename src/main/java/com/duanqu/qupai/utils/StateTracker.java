/*
 * Tracks an enum state machine as two values, the requested state and the current one, and lets a
 * subclass move current toward requested. Requests only record the target and call notifyStateSync
 * when it differs from current. The subclass then calls onStateSync or performStateTransition,
 * which runs doStateChange outside the lock and afterwards wakes threads blocked in the wait
 * methods. Example: current A and requested B. onStateSync calls doStateChange(A, B), and if that
 * returns C instead of B, notifyStateSync(false) fires again so the subclass can retry.
 */
package com.duanqu.qupai.utils;

import java.util.Arrays;
import java.util.List;

public abstract class StateTracker<State extends Enum<State>> {

    private State _CurrentState;
    private State _RequestedState;

    protected StateTracker(State initial_state) {
        _CurrentState = initial_state;
        _RequestedState = initial_state;
    }

    public final State getCurrentState() {
        return _CurrentState;
    }

    public final State getRequestedState() {
        return _RequestedState;
    }

    protected final synchronized void requestState(State new_state) {
        requestState_l(new_state, true);
    }

    @SafeVarargs
    protected final synchronized void requestStateAndWait(State... expected_state) {
        requestState_l(expected_state[0], true);

        List<State> expected_state_list = Arrays.asList(expected_state);
        while (! expected_state_list.contains(_CurrentState)) {
            ThreadUtil.wait(this);
        }
    }

    @SafeVarargs
    protected final synchronized void waitState(State... expected_state_list) {
        List<State> state_list = Arrays.asList(expected_state_list);
        while (! state_list.contains(_CurrentState)) {
            ThreadUtil.wait(this);
        }
    }

    /**
     * A null target means "move to whatever is requested now".
     */
    protected final void onStateSync() {
        performStateTransition(null);
    }

    protected final State performStateTransition(State new_state) {
        return performStateTransition(new_state, false);
    }

    protected final State performStateTransition(State new_state, boolean explicit) {
        State old_state;
        synchronized (this) {
            old_state = _CurrentState;
            if (new_state == null) {
                new_state = _RequestedState;
            }
            if (new_state == old_state) {
                return new_state;
            }
            // Current reads as null while doStateChange runs, so waiters keep waiting and a new
            // request always differs from current and triggers notifyStateSync.
            _CurrentState = null;
        }

        // Runs without the lock, so other threads can request states or read getters during a slow
        // change.
        new_state = doStateChange(old_state, new_state);

        synchronized (this) {
            _CurrentState = new_state;

            // Re-checks the latest request against the state actually reached, in case a request
            // arrived or doStateChange ended elsewhere, before waking the waiters.
            requestState_l(_RequestedState, explicit);
            notifyAll();
        }
        return new_state;
    }

    /**
     * Caller must hold this monitor; the _l suffix marks the locked variant.
     */
    private void requestState_l(State new_state, boolean explicit) {
        _RequestedState = new_state;

        if (_CurrentState != new_state) {
            notifyStateSync(explicit);
        }
    }

    protected abstract State doStateChange(State old_state, State new_state);

    protected abstract void notifyStateSync(boolean explicit);

} // class StateTracker

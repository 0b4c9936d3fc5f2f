/*
 * Moves camera device and capture-session events from the thread that detects them onto a callback
 * handler's looper. Each static helper packs an event into a Message: what names the event, obj is
 * the session or device, and arg1 carries an error code or a boolean as 1 or 0. handleMessage
 * unpacks the message on that looper and calls the matching method on the object. Because all
 * events pass through one looper queue, events posted to the same handler reach their targets in
 * the order they were posted.
 */
package com.duanqu.qupai.android.camera.impl;

import android.os.Handler;
import android.os.Message;

/**
 * Handler callback that delivers device and session state on the callback looper, the thread that
 * created the device. The camera looper posts here through the static helpers.
 */
final class DefaultStateCallback implements Handler.Callback {

    /**
     * Message codes that only handleMessage below interprets; session and device events share one
     * numbering so a single handler can carry both, and each code fixes the type that obj is cast
     * to.
     */
    private static final int WHAT_SESSION_CONFIGURED        = 1;
    private static final int WHAT_SESSION_CONFIGURE_FAILED  = 2;
    private static final int WHAT_SESSION_AUTO_FOCUS        = 3;
    private static final int WHAT_SESSION_AUTO_FOCUS_MOVING = 4;
    private static final int WHAT_SESSION_ERROR             = 5;
    private static final int WHAT_DEVICE_OPENED             = 6;
    private static final int WHAT_DEVICE_CLOSED             = 7;
    private static final int WHAT_DEVICE_ERROR              = 8;

    @Override
    public boolean handleMessage(Message m) {
        // obj is cast without a check, so each code must only be sent with the object type its
        // case expects; a mismatch throws ClassCastException on the callback looper.
        switch (m.what) {
            case WHAT_SESSION_CONFIGURED:
                ((DefaultCaptureSession) m.obj).onConfigured();
                break;
            case WHAT_SESSION_CONFIGURE_FAILED:
                ((DefaultCaptureSession) m.obj).dispatchConfigureFailed();
                break;
            case WHAT_SESSION_AUTO_FOCUS:
                ((DefaultCaptureSession) m.obj).onAutoFocusResult(m.arg1 != 0);
                break;
            case WHAT_SESSION_AUTO_FOCUS_MOVING:
                ((DefaultCaptureSession) m.obj).onAutoFocusMovingResult(m.arg1 != 0);
                break;
            case WHAT_SESSION_ERROR:
                ((DefaultCaptureSession) m.obj).onError(m.arg1);
                break;
            case WHAT_DEVICE_OPENED:
                ((DefaultDevice) m.obj).onOpened();
                break;
            case WHAT_DEVICE_CLOSED:
                ((DefaultDevice) m.obj).onClosed();
                break;
            case WHAT_DEVICE_ERROR:
                ((DefaultDevice) m.obj).onError(m.arg1);
                break;
            default:
                // Returning false for an unknown code lets Handler fall back to its own
                // handleMessage, as Handler.Callback specifies.
                return false;
        }
        return true;
    }

    /**
     * Takes the handler from the session instead of a parameter, so the failure goes wherever that
     * session's callbacks are delivered.
     */
    static void notifyConfigureFailed(DefaultCaptureSession session) {
        session.getCallbackHandler().obtainMessage(WHAT_SESSION_CONFIGURE_FAILED, session).sendToTarget();
    }

    static void onConfigured(Handler h, DefaultCaptureSession session) {
        h.obtainMessage(WHAT_SESSION_CONFIGURED, session).sendToTarget();
    }

    static void onAutoFocusResult(Handler h, DefaultCaptureSession session, boolean success) {
        // Encodes success as arg1 1 or 0, which handleMessage turns back into a boolean with arg1
        // != 0; arg2 carries nothing and stays 0.
        h.obtainMessage(WHAT_SESSION_AUTO_FOCUS, success ? 1 : 0, 0, session).sendToTarget();
    }

    static void onAutoFocusMovingResult(Handler h, DefaultCaptureSession session, boolean start) {
        h.obtainMessage(WHAT_SESSION_AUTO_FOCUS_MOVING, start ? 1 : 0, 0, session).sendToTarget();
    }

    static void notifyError(Handler h, int err, DefaultCaptureSession session) {
        // The error code travels unchanged in arg1; which notifyError overload runs, and so
        // whether the session code or the device code is sent, is chosen at compile time from the
        // argument's static type.
        h.obtainMessage(WHAT_SESSION_ERROR, err, 0, session).sendToTarget();
    }

    static void onOpened(Handler h, DefaultDevice device) {
        h.obtainMessage(WHAT_DEVICE_OPENED, device).sendToTarget();
    }

    static void onClosed(Handler h, DefaultDevice device) {
        h.obtainMessage(WHAT_DEVICE_CLOSED, device).sendToTarget();
    }

    static void notifyError(Handler h, int err, DefaultDevice device) {
        h.obtainMessage(WHAT_DEVICE_ERROR, err, 0, device).sendToTarget();
    }
}

/*
 * Runs camera device and session operations on a Handler's thread. Each static helper posts a
 * Message whose what code picks the operation and whose obj carries the target. handleMessage
 * casts obj back to the type tied to that code and calls the matching do* method. Capture-request
 * messages carry the CaptureRequest itself and reach the session through its target field. Unknown
 * codes return false, so the Handler can fall back to its own handling.
 */
package com.duanqu.qupai.android.camera.impl;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.android.camera.CaptureRequest;

final class DefaultCallback implements Handler.Callback{

    /**
     * Message codes, each with a fixed obj type that handleMessage casts to without checking.
     */
    private static final int WHAT_CAPTURE_REQUEST     = 1;
    private static final int WHAT_SESSION_AUTO_FOCUS  = 2;
    private static final int WHAT_SESSION_CONFIGURE   = 3;
    private static final int WHAT_DEVICE_OPEN         = 4;
    private static final int WHAT_DEVICE_CLOSE        = 5;
    private static final int WHAT_SESSION_BUFFER_AVAILABLE = 6;

    @Override
    public boolean handleMessage(Message m) {
        switch (m.what){
            case WHAT_SESSION_BUFFER_AVAILABLE:
                ((DefaultCaptureSession)m.obj).doBufferAvailable();
                break;
            case WHAT_SESSION_AUTO_FOCUS:{
                DefaultCaptureSession session = (DefaultCaptureSession) m.obj;
                session.doAutoFocus();
            }   break;
            case WHAT_CAPTURE_REQUEST:
            {
                // request.target is set by DefaultCaptureSession.setCaptureRequest before the
                // request is posted.
                CaptureRequest request = (CaptureRequest) m.obj;
                ((DefaultCaptureSession)request.target).doSetCaptureRequest(request);
            }
            break;
            case WHAT_SESSION_CONFIGURE: {
                DefaultCaptureSession session = (DefaultCaptureSession) m.obj;
                session.doConfigure();
            }   break;
            case WHAT_DEVICE_OPEN: {
                DefaultDevice device = (DefaultDevice) m.obj;
                device.doOpen();
            }   break;

            case WHAT_DEVICE_CLOSE: {
                DefaultDevice device = (DefaultDevice) m.obj;
                device.doClose();
            }   break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Takes the handler from the device itself, while the other helpers are handed one by the
     * caller.
     */
    static void sendMessage(DefaultDevice device, int what) {
        Handler h = device.getHandler();
        h.obtainMessage(what, device).sendToTarget();
    }

    static void open(DefaultDevice device) {
        sendMessage(device, WHAT_DEVICE_OPEN);
    }

    public static void close(Handler h, DefaultDevice device) {
        h.obtainMessage(WHAT_DEVICE_CLOSE, device).sendToTarget();
    }

    public static void configure(Handler h, DefaultCaptureSession session){
        h.obtainMessage(WHAT_SESSION_CONFIGURE, session).sendToTarget();
    }

    /**
     * Overloaded on argument type: a CaptureRequest posts WHAT_CAPTURE_REQUEST, while a session
     * posts WHAT_SESSION_CONFIGURE.
     */
    public static void configure(Handler h, CaptureRequest request) {
        h.obtainMessage(WHAT_CAPTURE_REQUEST, request).sendToTarget();
    }

    public static void autoFocus(Handler h, DefaultCaptureSession session) {
        h.obtainMessage(WHAT_SESSION_AUTO_FOCUS, session).sendToTarget();
    }

    public static void close(Handler h, DefaultCaptureSession session) {
    }

    public static void bufferAvailable(Handler h, DefaultCaptureSession session) {
        h.obtainMessage(WHAT_SESSION_BUFFER_AVAILABLE, session).sendToTarget();
    }

    public static void removeBufferAvailable(Handler h, DefaultCaptureSession session) {
        // removeMessages matches both the code and the obj, so only this session's pending
        // buffer-available messages are dropped.
        h.removeMessages(WHAT_SESSION_BUFFER_AVAILABLE, session);
    }
}

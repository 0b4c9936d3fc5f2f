/*
 * A Java-side message queue bound to an Android Looper, whose native counterpart is created and
 * destroyed on that looper's thread. Both the constructor and release() run the native step
 * directly when the caller is already on the looper thread. Otherwise they post a message to the
 * static CALLBACK and block on this object's monitor. They wait until initCheck() changes, and the
 * callback calls notifyAll() after finishing the native step.
 */
package com.duanqu.qupai.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duanqu.qupai.utils.ThreadUtil;

public class MessageQueue extends ANativeObject {

    public MessageQueue() {
        this(Looper.myLooper());
    }

    public  Looper getLooper() {

        return _Handler.getLooper();
    }

    /**
     * Running _initialize inline when already on the looper thread is required, since posting and
     * then waiting here would block the only thread able to handle the message.
     */
    public MessageQueue(Looper looper) {
        _Handler = new Handler(looper, CALLBACK);

        if (looper == Looper.myLooper()) {
            _initialize();
        } else {
            _Handler.obtainMessage(WHAT_INITIALIZE, this).sendToTarget();
            // The check and wait happen under this monitor, and the callback notifies under the
            // same monitor, so the notifyAll cannot land between a false initCheck() and the wait.
            synchronized (this) {
                while (!initCheck()) {
                    ThreadUtil.wait(this);
                }
            }
        }
    }

    public void release() {


        if(_Handler.getLooper() == Looper.myLooper()) {
            _release();
        } else {
            synchronized (this) {
                _Handler.obtainMessage(WHAT_RELEASE, this).sendToTarget();

                while (initCheck()) {
                    ThreadUtil.wait(this);
                }
            }
        }
    }

    private final Handler _Handler;

    private native void _initialize();
    private native void _release();

    private static final int WHAT_INITIALIZE = 1;
    private static final int WHAT_RELEASE = 2;

    /**
     * Shared by all instances: the target queue travels in msg.obj, and unknown what codes return
     * false so the message is not consumed.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final MessageQueue message_queue = (MessageQueue)msg.obj;

            switch (msg.what) {
                case WHAT_INITIALIZE:
                    message_queue._initialize();
                    synchronized (message_queue) {
                        message_queue.notifyAll();
                    }
                    break;
                case WHAT_RELEASE:
                    message_queue._release();
                    synchronized (message_queue) {
                        message_queue.notifyAll();
                    }
                    break;
                default:
                    return false;
            }

            return true;
        }
    };
}

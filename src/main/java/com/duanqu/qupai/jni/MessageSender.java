/*
 * Thin wrapper that creates a native sender bound to a MessageQueue, a Handler.Callback and a
 * receiver object, then forwards what/arg1/arg2 triples to it. Missing arguments are sent as 0.
 */
package com.duanqu.qupai.jni;

import android.os.Handler;

public class MessageSender extends ANativeObject {

    public MessageSender(MessageQueue mq, Handler.Callback callback
            , Object receiver) {

        _initialize(mq, callback, receiver);
    }

    public void sendMessage(int what, int arg1, int arg2) {

        _sendMessage(what, arg1, arg2);
    }

    public void sendMessage(int what, int value) {

        _sendMessage(what, value, 0);
    }

    public void sendMessage(int what) {

        _sendMessage(what, 0, 0);
    }

    public void release() {

        _release();
    }

    private native void _initialize(MessageQueue mq, Handler.Callback callback
            , Object receiver);
    private native void _sendMessage(int what, int arg1, int arg2);
    private native void _release();
}

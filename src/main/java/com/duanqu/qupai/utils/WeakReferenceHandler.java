/*
 * A Handler base that passes each message to a subclass together with a weakly held target, so
 * queued messages do not keep that target alive.
 */
package com.duanqu.qupai.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its target weakly: messages that arrive after the target is gone are
 * dropped.
 */
public abstract class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> _Reference;

    public WeakReferenceHandler(Looper looper, T reference) {
        super(looper);
        _Reference = new WeakReference<T>(reference);
    }

    @Override
    public final void handleMessage(Message msg) {
        // The target is read once into a local, so it cannot be collected while the subclass
        // handles the message.
        final T reference = _Reference.get();
        if (reference != null) {
            handleMessage(reference, msg);
        }
    }

    /**
     * Subclasses implement this instead of handleMessage(Message), which is final.
     */
    protected abstract void handleMessage(T reference, Message msg);
}

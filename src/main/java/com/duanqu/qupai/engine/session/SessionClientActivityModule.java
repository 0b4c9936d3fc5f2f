/*
 * Builds a VideoActivity.Request from a new instance of the given factory class and factory_data,
 * and writes it into the intent it was given. The project URI and next intent are read from that
 * intent first, so callers set them before calling. The intent returned is the same object that
 * was passed in.
 */
package com.duanqu.qupai.engine.session;

import android.content.Intent;

import com.duanqu.qupai.VideoActivity;

import java.io.Serializable;

/**
 * Turns a plain intent for VideoActivity into a session page intent: the session client factory
 * and its data are added as a VideoActivity.Request, and the intent's data (the project) and its
 * VideoActivity.KEY_NEXT extra (the intent to start when done) are kept.
 */
public final class SessionClientActivityModule {

    public static Intent apply(Intent intent, Class<? extends SessionClientFactory> factory_class,
                               Serializable factory_data) {
        final SessionClientFactory factory;
        try {
            // The class needs an accessible no-argument constructor; a missing, inaccessible or
            // throwing one, or an abstract class, ends as IllegalArgumentException with the cause
            // kept.
            factory = factory_class.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create session client factory: " + factory_class, e);
        }

        final VideoActivity.Request request = new VideoActivity.Request(factory, factory_data);
        // A missing data URI or KEY_NEXT extra gives null here.
        request.setProjectUri(intent.getData())
                .setNextIntent((Intent) intent.getParcelableExtra(VideoActivity.KEY_NEXT));

        // marshall is protected in PageRequest, which shares this package.
        ((PageRequest) request).marshall(intent);
        return intent;
    }
}

/*
 * For each service class, creates and starts an instance with Robolectric and registers the binder
 * its onBind returns for an intent naming that class, so later bindService calls get that binder.
 */
package com.duanqu.qupai;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binds the SDK's own services as the system would: a bindService to one of them gets the binder
 * of a started instance.
 */
public final class BoundServices {

    @SafeVarargs
    public static void bind(Application app, Class<? extends Service>... types) {
        for (Class<? extends Service> type : types) {
            // Every bind call starts a new instance, even for a class bound before.
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), Robolectric.setupService(type).onBind(intent));
        }
    }
}

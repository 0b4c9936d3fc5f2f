package com.alibaba.sdk.android.app;

import android.content.Context;

import com.alibaba.sdk.android.registry.ServiceRegistration;

import java.util.Map;

/**
 * Stand-in for the host app's plug-in registry: what the host hands a plug-in when it starts and
 * stops it, the Android context and the registry of services.
 */
public class AppContext {

    private final Context _AndroidContext;

    public AppContext(Context androidContext) {
        _AndroidContext = androidContext;
    }

    public Context getAndroidContext() {
        return _AndroidContext;
    }

    /**
     * Registers the service under each of the types. The properties are the host's own and
     * this stand-in keeps none of them.
     */
    public ServiceRegistration registerService(Class<?>[] types, Object service, Map<String, String> properties) {
        return ServiceRegistration.register(types, service);
    }
}

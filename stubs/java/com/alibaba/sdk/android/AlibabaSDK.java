package com.alibaba.sdk.android;

import com.alibaba.sdk.android.registry.ServiceRegistration;

/**
 * Stand-in for the host app's plug-in registry: the entry through which the app gets a service
 * that a plug-in registered.
 */
public class AlibabaSDK {

    /**
     * The service registered under the type, or null when none is.
     */
    public static <T> T getService(Class<T> type) {
        return ServiceRegistration.lookup(type);
    }
}

package com.alibaba.sdk.android.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host app's plug-in registry: one registration of a service under its types.
 * The registrations of the process are kept here; a service is found by type until unregister.
 */
public class ServiceRegistration {

    private static final List<ServiceRegistration> registered = new ArrayList<ServiceRegistration>();

    private final Class<?>[] _Types;
    private final Object _Service;

    private ServiceRegistration(Class<?>[] types, Object service) {
        _Types = types;
        _Service = service;
    }

    public static ServiceRegistration register(Class<?>[] types, Object service) {
        ServiceRegistration registration = new ServiceRegistration(types.clone(), service);
        synchronized (registered) {
            registered.add(registration);
        }
        return registration;
    }

    /**
     * The service registered last under the type, or null.
     */
    public static <T> T lookup(Class<T> type) {
        synchronized (registered) {
            for (int i = registered.size() - 1; i >= 0; i--) {
                ServiceRegistration registration = registered.get(i);
                for (Class<?> t : registration._Types) {
                    if (t == type) {
                        return type.cast(registration._Service);
                    }
                }
            }
        }
        return null;
    }

    public void unregister() {
        synchronized (registered) {
            registered.remove(this);
        }
    }
}

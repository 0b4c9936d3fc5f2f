/*
 * Plugin lifecycle adapter that publishes the recording service. On start it takes the
 * QupaiServiceImpl from QupaiManager and registers it under the QupaiService interface with the
 * $isv_scope$ property set to true. On stop it unregisters that service and then releases the
 * service's resources.
 */
package com.duanqu.qupai.sdk.android.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;

import java.util.Collections;

public class QupaiComponent implements PluginLifecycleAdapter {

    private ServiceRegistration serviceRegistration;
    private QupaiServiceImpl qupaiServiceImpl;

    @Override
    public void start(AppContext appContext, PluginContext pluginContext)
            throws PluginLifecycleException {
        // The same instance that QupaiManager hands out, whose session client every page reads.
        qupaiServiceImpl = (QupaiServiceImpl) QupaiManager.getQupaiService(appContext.getAndroidContext());
        serviceRegistration = appContext.registerService(
                new Class[] { QupaiService.class }, qupaiServiceImpl,
                Collections.singletonMap("$isv_scope$", "true"));
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext)
            throws PluginLifecycleException {
        // Only a started component holds a registration, so stop before start does nothing.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            qupaiServiceImpl.stop(appContext.getAndroidContext());
        }
    }

}

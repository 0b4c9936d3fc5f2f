package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.app.AppContext;

/**
 * Stand-in for the host app's plug-in registry: a plug-in that the host starts and stops.
 */
public interface PluginLifecycleAdapter {

    void start(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException;

    void stop(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException;
}

package com.alibaba.sdk.android.plugin;

/**
 * Stand-in for the host app's plug-in registry: a plug-in's start or stop failed.
 */
public class PluginLifecycleException extends Exception {
}

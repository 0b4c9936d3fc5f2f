package com.alibaba.sdk.android.plugin;

/**
 * Stand-in for the host app's plug-in registry: the plug-in's own context, handed to its
 * start and stop. The plug-in reads nothing from it.
 */
public class PluginContext {
}

/*
 * Holds shared image loader display options as constants built once when the class loads; the
 * private constructor keeps the class from being instantiated.
 */
package com.duanqu.qupai.uil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options for the image loader.
 */
public final class UILOptions {

    private UILOptions() {}

    /**
     * For images that are already on the device (files, assets): kept in the memory cache, never
     * copied to the disk cache.
     */
    public static final DisplayImageOptions LOCAL = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .build();
}

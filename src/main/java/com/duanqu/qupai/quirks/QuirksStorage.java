/*
 * Holds one value per Quirk in a static EnumMap. The map is filled with every quirk's default when
 * the class loads, so get returns that default for each constant.
 */
package com.duanqu.qupai.quirks;

import java.util.EnumMap;

/**
 * The quirk values in force on this device.
 */
public final class QuirksStorage {

    private static final EnumMap<Quirk, Object> _Values = new EnumMap<Quirk, Object>(Quirk.class);

    static {
        for (Quirk q : Quirk.values()) {
            _Values.put(q, q.defaultValue);
        }
    }

    private QuirksStorage() {}

    public static synchronized Object get(Quirk quirk) {
        return _Values.get(quirk);
    }
}

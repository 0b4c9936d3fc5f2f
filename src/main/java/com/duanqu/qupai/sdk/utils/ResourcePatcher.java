/*
 * Rewrites the static id fields of R classes at runtime with the ids the running app's Resources
 * hand out for the same names. Attribute ids are resolved first and recorded in a table keyed by
 * the low 16 bits of the old id, because styleable arrays store those old ids and are rewritten
 * through that table next. All other nested R classes are then resolved field by field by name;
 * any name that cannot be resolved throws.
 */
package com.duanqu.qupai.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;

public class ResourcePatcher {

    public static void fill(Context context, Class<?> r_class,
                            Class<?> attr_class, Class<?> styleable_class)
            throws IllegalAccessException {

        Resources res = context.getResources();
        final String package_name = context.getPackageName();

        // Covers every possible 16-bit key, so any low half of an old attr id indexes it directly;
        // for example old id 0x7f010003 uses slot 3.
        final int[] attr_table = new int[0x10000];
        for (Field attr : attr_class.getDeclaredFields()) {
            final String name = attr.getName();
            final int key = 0xffff & (attr.getInt(null));
            final int value = getIdentifier(res, name, "attr", package_name);
            attr_table[key] = value;
            attr.setInt(null, value);
        }

        for (Field item : styleable_class.getDeclaredFields()) {
            // Only the int[] fields are attribute arrays; the int index fields need no change.
            if (item.getType() != int[].class)
                continue;

            final int[] styleable = (int[]) item.get(null);
            final int count = styleable.length;
            for (int i = 0; i < count; ++i) {
                final int raw_key = styleable[i];
                // Framework attributes keep their ids; an app attribute with no field in the attr
                // class becomes 0 from the table.
                if (isSystemResource(raw_key))
                    continue;
                final int key = 0xffff & raw_key;
                final int value = attr_table[key];
                styleable[i] = value;
            }
        }

        for (Class<?> klass : r_class.getDeclaredClasses()) {
            final String type = klass.getSimpleName();
            // These two were handled above and are left out of the by-name pass.
            if ("styleable".equals(type) || "attr".equals(type))
                continue;

            for (Field field : klass.getDeclaredFields()) {
                final String name = field.getName();
                final int id = getIdentifier(res, name, type, package_name);
                try {
                    field.setInt(null, id);
                } catch (Throwable tr) {
                    Log.e("XXX", "failed to set resource: " + package_name
                            + ":" + type + "/" + name);
                    // The failing name is logged, then the original exception propagates to the
                    // caller.
                    throw tr;
                }
            }
        }
    }

    /**
     * Each name must have nested styleable and attr classes, or loadClass throws
     * ClassNotFoundException.
     */
    public static void fill(Context context, String... r_class_name_list)
            throws ClassNotFoundException, IllegalAccessException {
        final ClassLoader class_loader = context.getClassLoader();

        for (String class_name : r_class_name_list) {
            Class<?> r_class = class_loader.loadClass(class_name);
            Class<?> styleable_class = class_loader.loadClass(class_name
                    + "$styleable");
            Class<?> attr_class = class_loader.loadClass(class_name + "$attr");
            fill(context, r_class, attr_class, styleable_class);
        }
    }

    public static int getIdentifier(Resources res, String field_name,
                                    String type, String package_name)
            throws IllegalArgumentException {
        final int id = res.getIdentifier(field_name, type, package_name);
        if (id != 0)
            return id;

        // Style names written with dots appear in R with underscores, so Theme_X is retried as
        // Theme.X.
        final String name_with_dot = field_name.replace('_', '.');
        final int id_with_dot = res.getIdentifier(name_with_dot, type,
                package_name);
        if (id_with_dot != 0)
            return id_with_dot;

        throw new IllegalArgumentException("resource " + package_name + ":"
                + type + "/" + field_name + " not found");
    }

    private static boolean isSystemResource(int value) {

        // App resources have package byte 0x7f in the top eight bits; any other value, such as
        // 0x01 for the framework, counts as system.
        return value >> 24 != 0x7f;
    }
}

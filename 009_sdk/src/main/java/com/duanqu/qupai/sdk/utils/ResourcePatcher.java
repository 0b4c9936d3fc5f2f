/*
 * Rewrites the int constants of compiled R classes through reflection so they match the ids the
 * running package assigns, looked up by field name. Attribute ids are patched first, and a table
 * keyed by their old low 16 bits lets the styleable arrays be remapped in place; every other
 * nested type is then resolved using its simple class name as the resource type.
 */
package com.duanqu.qupai.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;

public class ResourcePatcher {

	public static void fill(Context context, Class<?> r_class,
			Class<?> attr_class, Class<?> styleable_class) throws IllegalAccessException
			 {
		Resources res = context.getResources();
		String package_name = context.getPackageName();

		// Indexed by the low 16 bits of an old attr id, so 0x10000 slots cover every possible key.
		int[] attr_table = new int[0x10000];

		for (Field attr : attr_class.getDeclaredFields()) {
			String name = attr.getName();
			// For example, old id 0x7f010005 gives key 0x0005, and the new id found by name is
			// stored in that slot.
			int key = 0xFFFF & attr.getInt(null);

			int value = getIdentifier(res, name, "attr", package_name);
			
			attr_table[key] = value;
			attr.setInt(null, value);
		}

		for (Field item : styleable_class.getDeclaredFields()) {
			if (item.getType() != int[].class)
				continue;

			int[] styleable = (int[]) item.get(null);
			int n = styleable.length;
			for (int i = 0; i < n; ++i) {
				int key = styleable[i];
				// Entries whose top byte is not 0x7f, such as platform attrs of the form
				// 0x01xxxxxx, keep their value.
				if (isSystemResource(key)) {
					continue;
				}
				key = 0xFFFF & styleable[i];
				int value = attr_table[key];
				styleable[i] = value;
			}

		}

		for (Class<?> klass : r_class.getDeclaredClasses()) {
			String type = klass.getSimpleName();
			// Both were already patched by the two loops above.
			if ("styleable".equals(type) || "attr".equals(type)) {
				continue;
			}

			for (Field field : klass.getDeclaredFields()) {
				String name = field.getName();
				int value = getIdentifier(res, name, type, package_name);

				try {
					field.setInt(null, value);
				} catch (Throwable tr) {
					Log.e("XXX", "failed to set resource: " + package_name
							+ ":" + type + "/" + name);
					// Logs which resource failed, then rethrows so the caller still sees the
					// error.
					throw tr;
				}
			}

		}

	}

	public static void fill(Context context, String ... r_class_name_list) throws ClassNotFoundException, IllegalAccessException{
		
		ClassLoader class_loader = context.getClassLoader();
		
		for (String class_name : r_class_name_list){
			// Nested classes are loaded by binary name, such as R$attr; a missing one throws
			// ClassNotFoundException.
			Class<?> r_class = class_loader.loadClass(class_name);
			Class<?> styleable_class = class_loader.loadClass(class_name+"$styleable");
			Class<?> attr_class = class_loader.loadClass(class_name+"$attr");
			
			fill(context, r_class, attr_class, styleable_class);
		}
	}
	
	public static int getIdentifier(Resources res, String field_name,
			String type, String package_name) throws IllegalArgumentException{
		int id = res.getIdentifier(field_name, type, package_name);
		if (id != 0 )
			return id;

		// Resource names written with dots show up in R fields with underscores, so Theme_Qupai is
		// retried as Theme.Qupai.
		String name = field_name.replace('_', '.');

		id = res.getIdentifier(name, type, package_name);
		if (id != 0)
			return id;

		throw new IllegalArgumentException("resource " + package_name + ":"
				+ type + "/" + field_name + " not found");
	}
	
    private static boolean isSystemResource(int id) {
        // The top byte of a resource id is its package id, and 0x7f marks the app's own package.
        final int packageId = id >> 24;

        return packageId != 0x7f;
    }

}

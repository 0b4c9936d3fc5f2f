/*
 * Helpers for asset URIs that carry type and id query parameters, for packing a type and an id
 * into one long UID, and for naming new project directories after the time they were created.
 */
package com.duanqu.qupai.project;

import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProjectUtil {

    public static final String QUERY_ID   = "id";
    public static final String QUERY_TYPE = "type";

    /**
     * A missing or unparsable parameter yields def_val, since every Throwable from parsing is
     * caught.
     */
    public static long getQueryLong(Uri uri, String name, long def_val) {
        final String value = uri.getQueryParameter(name);
        if(value == null) return def_val;
        try {
            return Long.parseLong(value);
        } catch (Throwable tr) {
            return def_val;
        }
    }

    public static int getQueryInteger(Uri uri, String name, int def_val) {
        final String value = uri.getQueryParameter(name);
        if(value == null) return def_val;
        try {
            return Integer.parseInt(value);
        } catch (Throwable tr) {
            return def_val;
        }
    }

    public static final String SCHEME_QUPAI_ASSETS = "qupai-assets";
    public static final String SCHEME_ASSETS = "assets";
    public static final String SCHEME_FILE = "file";

    public static String getMusicByMV(String uri) {
        final Uri uri_obj = Uri.parse(uri);
        if(uri_obj == null) return null;
        final int id = getQueryInteger(uri_obj, "id", -1);
        if(id < 0) return null;

        // 9: music asset type
        return formatAssetURI(9, id);
    }

    public static String formatAssetURI(int type, int id) {
        // formatAssetURI(9, 42) gives the SCHEME_QUPAI_ASSETS scheme followed by
        // "://?type=9&id=42".
        return String.format("%s://?type=%d&id=%d", SCHEME_QUPAI_ASSETS, type, id);
    }

    public static int getAssetType(String uri) {
        final Uri uri_obj = Uri.parse(uri);

        return getAssetType(uri_obj);
    }

    public static int getAssetType(Uri uri) {
        return getQueryInteger(uri, QUERY_TYPE, -1);
    }

    public static int getAssetID(String uri) {
        final Uri uri_obj = Uri.parse(uri);

        return getAssetID(uri_obj);
    }

    public static int getAssetID(Uri uri) {
        // Parsed as a long, then truncated to an int.
        return (int) getQueryLong(uri, QUERY_ID, -1);
    }

    public static long getAssetUID(String uri) {
        final Uri uri_obj = Uri.parse(uri);
        final int type = getQueryInteger(uri_obj, QUERY_TYPE, -1);
        final long id  = getQueryLong(uri_obj, QUERY_ID, -1);

        return makeUID(type, id);
    }

    public static int getAssetType(long uid) {
        // Takes the high 32 bits of a UID built by makeUID.
        return (int) (uid >> 32);
    }

    public static long makeUID(long type, long id) {
        // ~0L is all ones, so the mask leaves id as it is. A negative id borrows from the type
        // half: makeUID(3, -1) is (3<<32) - 1, and getAssetType of that returns 2.
        return (type << 32) + (id & ~0L);
    }

    public static File newProjectDir(File workspace, long timestamp) {
        return newProjectDir(workspace, new Date(timestamp));
    }

    public static File newProjectDir(File workspace) {
        return newProjectDir(workspace, new Date());
    }

    public static File newProjectDir(File workspace, Date date) {
        // Names follow the pattern with millisecond precision and a numeric zone offset, in the US
        // locale so the digits stay ASCII. Two projects created in the same millisecond get the
        // same directory.
        final String dir_name = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ", Locale.US)
                .format(date);
        return new File(workspace, dir_name);
    }

    public static Project newProject(File workspace) {
        final Project p = new Project();
        // Only a File path; nothing is created on disk here.
        final File dir = newProjectDir(workspace);
        p.setProjectDir(dir, Project.getProjectFile(dir));
        return p;
    }
}

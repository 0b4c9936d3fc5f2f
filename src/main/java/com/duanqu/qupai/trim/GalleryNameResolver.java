/*
 * Turns a folder path into a display title by looking the path up in a path-to-string-resource map
 * and falling back to the path's last name element.
 */
package com.duanqu.qupai.trim;

import android.app.Activity;

import java.io.File;
import java.util.Map;

/**
 * Gives the title shown for a gallery folder: the string the session's UI settings name for that
 * folder path, else the folder's own name.
 */
public class GalleryNameResolver {

    private final Activity _Activity;
    private final Map<String, Integer> _DirTitles;

    public GalleryNameResolver(Activity activity, Map<String, Integer> dir_titles) {
        _Activity = activity;
        _DirTitles = dir_titles;
    }

    public String getName(String dir_path) {
        // Matched on the exact path string; a path missing from the map, or mapped to null, falls
        // through to File.getName.
        Integer title = _DirTitles.get(dir_path);
        if (title != null) {
            return _Activity.getString(title);
        }
        return new File(dir_path).getName();
    }
}

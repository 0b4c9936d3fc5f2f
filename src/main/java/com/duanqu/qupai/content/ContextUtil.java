/*
 * Locates cache subdirectories, preferring the external cache root and falling back to the
 * internal one. FileUtils.getDirectory decides whether a subdirectory is usable; a null result
 * from it means it is not.
 */
package com.duanqu.qupai.content;

import android.content.Context;

import com.duanqu.qupai.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ContextUtil {

    /**
     * Returns the external subdirectory when it is available and usable, otherwise the internal
     * one. It throws FileNotFoundException when neither is usable.
     */
    public static File getCacheDir(Context ctx, String path) throws FileNotFoundException {
        File ext_root = ctx.getExternalCacheDir();
        if (ext_root != null) {
            File ext_dir = FileUtils.getDirectory(ext_root, path);
            if (ext_dir != null)
                return ext_dir;
        }

        File root = ctx.getCacheDir();
        File dir = FileUtils.getDirectory(root, path);
        if (dir != null)
            return dir;

        throw new FileNotFoundException("unable to find cache dir: " + path);
    }

    /**
     * Returns zero, one or two directories, external first, and never throws for a missing
     * directory; an unusable root is simply left out.
     */
    public static File[] getCacheDirList(Context ctx, String path) {
        ArrayList<File> dir_list = new ArrayList<File>();
        File ext_root = ctx.getExternalCacheDir();
        if (ext_root != null) {
            File ext_dir = FileUtils.getDirectory(ext_root, path);
            if (ext_dir != null)
                dir_list.add(ext_dir);
        }

        File root = ctx.getCacheDir();
        File dir = FileUtils.getDirectory(root, path);
        if (dir != null)
            dir_list.add(dir);

        return dir_list.toArray(new File[0]);
    }

}

/*
 * Removes a project from disk: deletes the project file at once, then deletes its parent directory
 * recursively on a background AsyncTask.
 */
package com.duanqu.qupai.project;

import android.net.Uri;
import android.os.AsyncTask;

import com.duanqu.qupai.utils.FileUtils;

import java.io.File;

public class ProjectManagerClient {

    private static final String TAG = "PMClient";

    public void removeProject(Uri uri) {

        final File file = new File(uri.getPath());

        file.delete();
        final File dir = file.getParentFile();
        // A file at a root path has no parent, so only the file itself is deleted.
        if(dir != null) {
            // execute on background.
            new AsyncTask<File, Void, Void>() {
                @Override
                protected Void doInBackground(File... params) {
                    for(final File dir: params) {
                        FileUtils.deleteDirectory(dir);
                    }
                    return null;
                }
            }.execute(dir);
        }
    }
}

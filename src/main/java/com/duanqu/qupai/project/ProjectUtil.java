/*
 * Static helpers for projects: asset URIs, project directories named by timestamp, and turning a
 * Project into JSON and back through JSONSupport, either with a file or a string. Each read and
 * write catches every Throwable, logs it, and returns null or false instead of throwing.
 */
package com.duanqu.qupai.project;

import android.util.Log;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.json.JSONSupport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProjectUtil {

    private static final String TAG = "Project";

    public static final String QUERY_TYPE = "type";
    public static final String QUERY_ID = "id";

    public static String formatAssetURI(int asset_type, int asset_id) {
        return String.format("%s://?type=%d&id=%d"
                , "qupai-assets"
                , asset_type, asset_id);
    }

    /**
     * @param mvid AssetID(AssetType.MV, Score_id)
     * @return AssetID(AssetType.Music, Score_id)
     */
    public static AssetID getMusicByMV(AssetID mvid) {
        int music_type = 9;
        // Keeps the MV id and changes only the asset type.
        return  new AssetID(music_type, mvid.id);
    }

    public static File newProjectDir(File workspace, long date) {
        return newProjectDir(workspace, new Date(date));
    }

    public static File newProjectDir(File workspace) {
        return newProjectDir(workspace, new Date());
    }

    public static File newProjectDir(File workspace, Date date) {
        // Uses the US locale so the digits do not depend on the device locale. The pattern
        // includes milliseconds and zone offset. No directory is created, and two calls in the
        // same millisecond give the same path.
        final String time = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ", Locale.US).format(date);
        return new File(workspace, time);
    }

    /**
     * Places the project in a new timestamp directory, with its file name from
     * Project.getProjectFile; nothing is written to disk.
     */
    public static Project newProject(File workspace) {
        final Project project = new Project();

        final File dir = newProjectDir(workspace);
        final File file = Project.getProjectFile(dir);
        project.setProjectDir(dir, file);
        return project;
    }

    public static boolean writeProject(Project project, File file, JSONSupport json) {
        try {
            json.writeValue(file, project);
            return true;
        } catch (Throwable e) {
            Log.v(TAG, "error marshalling project", e);
            return false;
        }
    }

    /**
     * Gives null on a parse error or when validate returns false; a null from readValue is passed
     * through.
     */
    public static Project readProject(File file, JSONSupport json) {

        final Project proj;
        try {
            proj = json.readValue(file, Project.class);
        } catch (Throwable e) {
            Log.v(TAG, "error unmarshalling project", e);
            return null;
        }

        if(proj != null && !proj.validate()) {
            Log.e(TAG, "project validation failure: " + file);
            return null;
        }
        return proj;
    }

    public static String writeProject(Project project, JSONSupport json) {
        try {
            return json.writeValue(project);
        } catch (Throwable e) {
            Log.v(TAG, "error marshalling project", e);
            return null;
        }
    }

    public static Project read(String json_string, JSONSupport json) {
        try {
            return json.readValue(json_string, Project.class);
        } catch (Throwable e) {
            Log.v(TAG, "error unmarshalling project", e);
            return null;
        }
    }
}

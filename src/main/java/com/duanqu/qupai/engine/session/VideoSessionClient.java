/*
 * Abstract source of a video session's parts. Subclasses must supply the workspace, JSON support,
 * project options, create info, UI settings and asset repository. The page navigator defaults to
 * null, and each createTracker call returns a new Tracker.
 */
package com.duanqu.qupai.engine.session;

import android.app.Activity;
import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.tracking.Tracker;

public abstract class VideoSessionClient {

    public abstract WorkspaceClient createWorkspace(Context context);

    // ================ Basic Class Factory =====================

    /**
     * @return JSONSupport for json parser.
     */
    public abstract JSONSupport getJSONSupport();

    public PageNavigator getPageNavigator() {

        return null;
    }

    public Tracker createTracker(Activity activity) {
        return new Tracker();
    }

    public abstract ProjectOptions getProjectOptions();

    public abstract VideoSessionCreateInfo getCreateInfo();

    public abstract UISettings getUISettings();

    public abstract AssetRepository getAssetRepository();

}

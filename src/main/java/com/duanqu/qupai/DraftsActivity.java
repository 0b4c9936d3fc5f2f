/*
 * Shows saved drafts and importable files on one screen and returns the picked project to the
 * calling page. onCreate reads this page's Request from the intent, builds the activity's
 * dependency graph on the VideoSessionClient that request yields, and injects the fields. Only
 * then does it call super.onCreate, so fragments the platform restores can reach the graph through
 * getComponent. A pick ends the screen through onSelect with a RESULT_OK intent carrying the
 * project Uri. The workspace client from the graph is released in onDestroy.
 */
package com.duanqu.qupai;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.duanqu.qupai.editor.ImportVideoFragment;
import com.duanqu.qupai.editor.ProjectExplorerFragment;
import com.duanqu.qupai.engine.session.PageRequest;
import com.duanqu.qupai.engine.session.SessionPage;
import com.duanqu.qupai.engine.session.SessionPageRequest;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;

import javax.inject.Inject;

/**
 * The drafts screen, opened from the recorder's gallery button: the saved projects
 * (ProjectExplorerFragment) and below them the gallery files to import (ImportVideoFragment), both
 * in R.id.view_root. The chosen draft, or the project made from the imported file, goes back to
 * the page that started it as the data Uri of a RESULT_OK intent.
 */
public class DraftsActivity extends Activity
        implements ProjectExplorerFragment.Host, ImportVideoFragment.VideoListener, SessionPage {

    /**
     * Launching with a request of any other type fails in onCreate, where the result of
     * PageRequest.from is cast to this class.
     */
    public static final class Request extends SessionPageRequest {

        public Request(SessionPageRequest origin) {
            super(origin);
        }
    }

    /**
     * Null until onCreate has read the request.
     */
    @Override
    public SessionPageRequest getPageRequest() { return _Request; }
    private Request _Request;

    /**
     * These four fields stay null until _Component.inject runs in onCreate.
     */
    @Inject
    Tracker _Tracker;
    @Inject
    UISettings _UISettings;
    /**
     * Built on the same per-activity _PMClient, so it is tied to the workspace that onDestroy
     * releases.
     */
    @Inject
    ProjectConnection _ClipManager;
    @Inject
    WorkspaceClient _PMClient;

    private DraftsActivityComponent _Component;

    public DraftsActivityComponent getComponent() {
        return _Component;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The component must exist before super.onCreate, which re-creates saved fragments that
        // build their own components on it.
        _Request = (Request) PageRequest.from(this);
        // The graph depends on the caller's session, so the workspace it creates belongs to that
        // session.
        final VideoSessionClient session_client = _Request.getVideoSessionClient(this);
        _Component = DaggerDraftsActivityComponent.builder()
                .videoSessionClient(session_client)
                .draftsActivityModule(new DraftsActivityModule(this))
                .build();
        _Component.inject(this);

        // Applied before super.onCreate and before the content view, so inflated views take the
        // theme.
        _UISettings.applyTheme(this);

        super.onCreate(savedInstanceState);

        FontUtil.applyFontByContentView(this, R.layout.activity_qupai_drafts);

        // Only on a first start: after a re-creation the fragment manager restores both fragments,
        // and adding them again would stack duplicates in view_root.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.view_root, new ProjectExplorerFragment())
                    .add(R.id.view_root, new ImportVideoFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _Tracker.onResume();
    }

    @Override
    protected void onPause() {
        _Tracker.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Released here and nowhere else; the project connection from the graph wraps this same
        // client.
        _PMClient.release();
        super.onDestroy();
    }

    public ProjectConnection getClipManager() {
        return _ClipManager;
    }

    @Override
    public void onSelect(ProjectExplorerFragment fragment, Uri projectUri) {
        final Intent data = new Intent();
        data.setData(projectUri);
        // setResult comes before finish, so the result is in place when the activity finishes.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onListChange(ProjectExplorerFragment fragment) {
        // The fragment shows its own empty view; nothing else on this screen follows the list.
    }

    @Override
    public void onSortStart(ImportVideoFragment fragment) {
        // Both lists are shown at once; neither one's loading changes the other.
    }

    @Override
    public void onSortComplete(ImportVideoFragment fragment) {
    }
}

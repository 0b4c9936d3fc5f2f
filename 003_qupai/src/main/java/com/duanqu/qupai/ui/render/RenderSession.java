/*
 * Runs the render of one project for the progress screen. The constructor points the
 * ProjectConnection at the request's project URI. onStart registers this object as the
 * RenderTaskManager listener, starts the ProjectClient, enables tasks by the request's render mode
 * and starts the manager. Task progress and completion go on to the RenderBinding from setBinding,
 * so it must be set before onStart. onStop stops the tasks, and onDestroy releases the project
 * client, workspace client and stage host.
 */
package com.duanqu.qupai.ui.render;

import android.net.Uri;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.stage.android.StageHost;

import javax.inject.Inject;

public class RenderSession implements RenderTaskManager.OnRenderTaskListener{

    private final WorkspaceClient           _PMClient;

    private final ProjectConnection         _Connection;

    private final ProjectClient             _ProjectClient;

    private final RenderRequest             _Request;

    private final RenderTaskManager         _RenderTaskManager;

    private final StageHost                 _StageHost;

    private RenderBinding                   _Binding;

    @Inject
    public RenderSession(  WorkspaceClient          ws
                         , ProjectConnection        conn
                         , ProjectClient            client
                         , RenderRequest            request
                         , RenderTaskManager        task_man
                         , StageHost                stage_host) {
        _PMClient               = ws;
        _Connection             = conn;
        _ProjectClient          = client;
        _Request                = request;
        _RenderTaskManager      = task_man;
        _StageHost              = stage_host;

        // The connection gets the request's URI at construction time, before onStart starts the
        // project client.
        _Connection.setProjectUri(_Request.getProjectUri());
    }

    public void onStart() {
        // The listener is registered before any task is enabled or started, so no early progress
        // or completion event is lost.
        _RenderTaskManager.setOnRenderTaskListener(this);

        _ProjectClient.onStart();

        // render mode selects which tasks run and their share of the progress range
        switch (_Request._RenderMode) {
            case 0:
                // Mode 0 runs the thumbnail task and then the export, with the argument pairs (0,
                // 20) and (20, 80). Modes 2 and 3 each give one task the pair (0, 100).
                _RenderTaskManager.enableExportThumbnailTask(0, 20);
                _RenderTaskManager.enableExportTask(20, 80);
                break;
            case 1:
                _RenderTaskManager.enablePreviewThumbnailTask();
                break;
            case 2:
                _RenderTaskManager.enableExportTask(0, 100);
                break;
            case 3:
                _RenderTaskManager.enableExportThumbnailTask(0, 100);
                break;
            default:
                // Any render mode outside 0 to 3 fails here, before the manager starts.
                throw new IllegalArgumentException();
        }

        _RenderTaskManager.start();
    }

    public void onStop() {
        // Only the tasks stop here; the project client and stage host stay alive until onDestroy.
        _RenderTaskManager.stop();
    }

    public void onDestroy() {
        _ProjectClient.onDestroy();
        _PMClient.release();
        _StageHost.dispose();
    }

    public Uri getProjectUri() {
        // The URI comes from the loaded project, not from the request.
        return _ProjectClient.getProject().getUri();
    }

    public void setBinding(RenderBinding binding) {
        _Binding = binding;
    }

    /// ---- implements OnRenderTaskListener ----
    @Override
    public void onRenderTaskProgress(int progress) {
        // Throws a NullPointerException if setBinding was never called.
        _Binding.onRenderProgress(progress);
    }

    @Override
    public void onRenderTaskCompletion(EditorResult result) {
        _Binding.onRenderCompletion(result);
    }
}

/*
 * Turns one render request into a queue of render tasks and passes on their progress and final
 * result. The constructor points the project connection at the request's URI. onStart then chooses
 * tasks by the request's render mode, registers itself as the task manager's listener and starts
 * the queue. The manager calls back onRenderTaskProgress and onRenderTaskCompletion, which forward
 * to the binding given through setBinding. onStop cancels the tasks, and onDestroy releases the
 * project client, the workspace and the stage host. Each task builds a scene description with the
 * project client and renders it through a RenderTask on the shared stage host.
 */
package com.duanqu.qupai.ui.render;

import android.net.Uri;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.ThumbnailExportOptions;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.frontend.android.RenderTask;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.StageHost;

import javax.inject.Inject;

public class RenderSession implements RenderTaskManager.OnRenderTaskListener {

    private final RenderTaskManager _RenderTaskManager;
    private final WorkspaceClient _PMClient;
    private final ProjectConnection _Connection;
    private final ProjectClient _ProjectClient;
    private final StageHost _StageHost;
    private final RenderRequest _Request;
    /**
     * Receives progress and the final result. It is not final and is set separately, so it must be
     * set before the first task reports, because both callbacks use it directly.
     */
    private RenderBinding _Binding;
    private final VideoSessionCreateInfo _CreateInfo;


    @Inject public RenderSession(WorkspaceClient ws,
                                 ProjectConnection conn,
                                 ProjectClient client,
                                 RenderRequest request,
                                 RenderTaskManager task_man,
                                 StageHost stage_host,
                                 VideoSessionCreateInfo create_info) {
        _PMClient = ws;
        _Connection = conn;
        _ProjectClient = client;
        _Request = request;
        _RenderTaskManager = task_man;
        _StageHost = stage_host;

        // The connection gets the request's project URI here, before onStart calls
        // _ProjectClient.onStart and later reads the project.
        _Connection.setProjectUri(_Request.getProjectUri());

        _CreateInfo = create_info;
    }


    public void onStart() {
        // The listener is registered before any task is queued or started, so the first progress
        // callback already has a target.
        _RenderTaskManager.setOnRenderTaskListener(this);

        _ProjectClient.onStart();

        // Each accepted mode queues at least one task, and any other value throws, so the queue
        // always holds a job when start runs. In mode 0 the thumbnail task gets 0 and 20 as its
        // progress start and share, and the export task gets 20 and 80, so the pair spans 0 to
        // 100.
        switch (_Request._RenderMode){
            case 1:
                enablePreviewThumbnailTask();
                break;
            case 2:
                enableExportTask(0, 100);
                break;
            case 3:
                enableExportThumbnailTask(0, 100);
                break;
            case 0:
                enableExportThumbnailTask(0, 20);
                enableExportTask(20, 80);
                break;
            default: throw new IllegalArgumentException();
        }
        // With DIY overlays the result also lists thumbnails without them. They are rendered where
        // the export thumbnails are, last, and take no share of the progress.
        if ((_Request._RenderMode == 0 || _Request._RenderMode == 3)
                && _ProjectClient.getProject().getDIYOverlays().size() > 0) {
            enableExportThumbnailWithoutAnimationTask(100, 0);
        }

        _RenderTaskManager.start();
    }

    public void onStop() {
        _RenderTaskManager.stop();
    }

    /**
     * Releases in this order: the project client, then the workspace client, then the stage host
     * that every RenderTask was built on.
     */
    public void onDestroy() {
        _ProjectClient.onDestroy();
        _PMClient.release();
        _StageHost.dispose();
    }

    public Uri getProjectUri() {
        return _ProjectClient.getProject().getUri();
    }

    public void setBinding(RenderBinding binding) {
        _Binding = binding;
    }

    @Override
    public void onRenderTaskProgress(int progress) {
        _Binding.onRenderProgress(progress);
    }

    @Override
    public void onRenderTaskCompletion(long elapsed_time) {
        // Runs once the manager's queue is empty, and builds the result from the project as it
        // stands then.
        Project project = _ProjectClient.getProject();
        EditorResult result = new EditorResult();

        result.setContentType(project.getType());
        result.setDurationNano(project.getDurationNano());
        result.setTimestamp();
        result.fromProject(project);
        new com.duanqu.qupai.sdk.result.EditorResult(result.get()).setWithMV(result.isWithMV());

        // Uses the same choice as enableExportTask: the request's output path when it is given,
        // otherwise the client's render output path. The reported path is therefore the file the
        // export task wrote.
        result.setExportPath((_Request._OutputVideoPath != null)?_Request._OutputVideoPath:
                             _ProjectClient.getRenderOutputFilePath());
        final String export_thumbnail_path = _ProjectClient.getExportThumbnailPath();
        // One count from the create info sizes both thumbnail lists and is also the frame count
        // that both thumbnail tasks render.
        final int thumbnail_count = _CreateInfo.getThumbnailExportOptions().count;
        if (export_thumbnail_path != null) {
            final String thumb_list[] = new String[thumbnail_count];
            for (int i = 0; i < thumb_list.length; ++i) {
                // The thumbnail path is used as a format pattern and filled with a 1-based index.
                // With a count of 3, it is formatted with 1, 2 and 3.
                thumb_list[i] = String.format(export_thumbnail_path, i+1);
            }
            result.setExportThumbnail(thumb_list);
        }

        final String export_without_path = _ProjectClient.getExportThumbnailWithoutAnimationPath();
        // This list is added only when the project has DIY overlays, the same condition that
        // queued its task in onStart, and when the client returns a path.
        if(project.getDIYOverlays().size()>0 && export_without_path!=null){
            final String thumb_list[] = new String[thumbnail_count];
            for (int i = 0; i < thumb_list.length; ++i) {
                thumb_list[i] = String.format(export_without_path, i+1);
            }
            result.setExportThumbnailWithoutAnimation(thumb_list);
        }

        result.setRenderTimeNano(elapsed_time);
        _Binding.onRenderCompletion(result);
    }

    private void enableExportTask(int proress, int total) {
        final String export_path = (_Request._OutputVideoPath != null)?_Request._OutputVideoPath:
                                  _ProjectClient.getRenderOutputFilePath();
        final SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 15;
        scene_opt.watermarkPath=_CreateInfo.getWaterMarkPath();
        scene_opt.watermarkPostion=_CreateInfo.getWaterMarkPosition();

        scene_opt.pixelFormat = "nv12";

        // video
        SoundProjectFactory.SoundOptions sound_opt = _ProjectClient.newSoundOptions();
        String video_content = _ProjectClient.getSceneJSON(scene_opt);

        // audio
        String audio_content = _ProjectClient.getSoundJSON(sound_opt);

        final RenderTask task = new RenderTask(_StageHost);

        // Without movie export options, the encoder, muxer and file format calls are all skipped.
        final MovieExportOptions options = _CreateInfo.getMovieExportOptions();
        if(null != options){
            task.configureVideo(options.getVideoEncoderOptions());
            task.configureMuxer(options.getMuxerOptions());
            task.setFileFormat(options.getFileFormat());
        }

        // Unlike the thumbnail tasks, this task also gets sound content, built from the client's
        // sound options.
        task.setContent(video_content, audio_content, _ProjectClient.getBaseURL());
        task.setOutputURL(export_path);

        _RenderTaskManager.addTask(task, proress, total);
    }

    private void enablePreviewThumbnailTask() {
        // video
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        // Preview thumbnails use fixed values: 8 frames at 120 by 120 with no audio. The task
        // takes the whole 0 to 100 progress range because it is the only task in its mode.
        scene_opt.flags = 0;
        scene_opt.frameCount = 8;
        scene_opt.width = 120;
        scene_opt.height = 120;

        String video_content = _ProjectClient.getSceneJSON(scene_opt);

        final String thumbnail_path = _ProjectClient.getPreviewThumbnailPath();

        final RenderTask task = new RenderTask(_StageHost);
        task.setContent(video_content, null, _ProjectClient.getBaseURL());
        task.setOutputURL(thumbnail_path);

        _RenderTaskManager.addTask(task, 0, 100);
    }

    private void enableExportThumbnailTask(int proress, int total) {

        final ThumbnailExportOptions options = _CreateInfo.getThumbnailExportOptions();

        // video
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();

        scene_opt.flags = 15;
        // The frame count equals the count that onRenderTaskCompletion uses to list the thumbnail
        // files, and the size follows the project's video size.
        scene_opt.frameCount = options.count;
        scene_opt.width = _ProjectClient.getVideoWidth();
        scene_opt.height = _ProjectClient.getVideoHeight();
        scene_opt.watermarkPath=_CreateInfo.getWaterMarkPath();
        scene_opt.watermarkPostion=_CreateInfo.getWaterMarkPosition();
        if(_ProjectClient.isImageProject()){
            scene_opt.flags |= 0x20;
        }

        String video_content = _ProjectClient.getSceneJSON(scene_opt);

        final String export_thumbnail_path = _ProjectClient.getExportThumbnailPath();

        final RenderTask task = new RenderTask(_StageHost);
        task.setContent(video_content, null, _ProjectClient.getBaseURL());
        task.setOutputURL(export_thumbnail_path);

        _RenderTaskManager.addTask(task, proress, total);
    }

    //导出无动画的贴纸截图
    private void enableExportThumbnailWithoutAnimationTask(int proress, int total) {

        final ThumbnailExportOptions options = _CreateInfo.getThumbnailExportOptions();
        // video
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();

        // Renders as many frames as the export thumbnails, at a fixed 128 by 128, with a different
        // flag value and no watermark settings.
        scene_opt.flags = 6;
        scene_opt.frameCount = options.count;
        scene_opt.width = 128;
        scene_opt.height = 128;

        String video_content = _ProjectClient.getSceneJSON(scene_opt);

        final String export_thumbnail_path = _ProjectClient.getExportThumbnailWithoutAnimationPath();

        final RenderTask task = new RenderTask(_StageHost);
        task.setContent(video_content, null, _ProjectClient.getBaseURL());
        task.setOutputURL(export_thumbnail_path);

        _RenderTaskManager.addTask(task, proress, total);
    }

}

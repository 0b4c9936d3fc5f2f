/*
 * Runs a queue of rendering jobs one after another and builds an EditorResult when the queue is
 * empty. The enable* methods each build a job and append it to _RenderTaskDeque: an engine
 * RenderTask wrapped in RenderTaskWrapper, or a ThumbnailJob. start() takes the first job and
 * marks it active. Each job reports completion through onCompletion, which posts a message to
 * _Handler. The handler callback finishes the active job and then either starts the next queued
 * one or calls complete(). complete() builds the result, writes the request's output thumbnail and
 * notifies the listener, so jobs run in the order they were enabled, and stop() cancels both
 * queued and active ones.
 */
package com.duanqu.qupai.ui.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.ThumbnailExportOptions;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.frontend.android.RenderTask;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.StageHost;
import com.duanqu.qupai.utils.BitmapUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class RenderTaskManager {
    private static final String TAG = "RenderTaskManager";
    /**
     * Jobs that were enabled but not yet started, kept in enable order; start() and
     * handleSingleTaskCompletion take them from the front.
     */
    private Deque<Job> _RenderTaskDeque;
    /**
     * Jobs that were started but not yet finished or cancelled; handleSingleTaskCompletion clears
     * this list before it starts the next job.
     */
    private ArrayList<Job> _ActiveJobList;
    private ProjectClient _ProjectClient;
    private final StageHost _StageHost;

    private OnRenderTaskListener _OnRenderTaskListener;

    public void setOnRenderTaskListener(OnRenderTaskListener listener) {
        _OnRenderTaskListener = listener;
    }

    private RenderRequest _Request;
    // <editor-fold defaultstate="collapsed" desc="Construct">

    public RenderTaskManager(ProjectClient client, RenderRequest request, VideoSessionCreateInfo createInfo, StageHost stage_host) {
        _RenderTaskDeque = new ArrayDeque<Job>();
        _ActiveJobList = new ArrayList<Job>();
        _StageHost = stage_host;
        _ProjectClient = client;
        _Request = request;
        _CreateInfo = createInfo;
        // Handler(Callback) binds to the Looper of the constructing thread, so the manager must be
        // built on a thread that has one, and completion handling then runs on that thread.
        _Handler = new Handler(CALLBACK);
    }

    public void onProgress(Job wrapper, int progress) {
        // Progress is forwarded directly rather than through _Handler, so the listener runs on
        // whichever thread calls this; with no listener the value is dropped.
        if (null != _OnRenderTaskListener)
            _OnRenderTaskListener.onRenderTaskProgress(progress);
    }

    void onCompletion(Job wrapper) {
        // Completion is posted rather than handled inline, so the move to the next job happens on
        // the handler's thread instead of inside the reporting job's callback; the manager itself
        // travels in msg.obj.
        _Handler.obtainMessage(WHAT_SINGLE_RENDER_TASK_COMPLETION, this).sendToTarget();
    }

    public void start() {
        // Render time in complete() is measured from here, so it covers every queued job.
        _StartTimestamp = System.nanoTime();
        // removeFirst throws NoSuchElementException on an empty deque, so at least one enable*
        // call must come before start().
        Job job = _RenderTaskDeque.removeFirst();
        job.start();
        _ActiveJobList.add(job);
    }


    public void stop() {
        // Queued jobs are cancelled too, so each queued RenderTaskWrapper stops and disposes its
        // RenderTask even though that task never started.
        for (Job job : _RenderTaskDeque) {
            job.cancel();
        }
        _RenderTaskDeque.clear();
        for (Job job : _ActiveJobList) {
            job.cancel();
        }

        _ActiveJobList.clear();
    }

    public void enableExtractThumbnailTask(String input_path, String output_path, int w, int h) {
        // A width or height of 0 keeps the source frame's own dimension (see ThumbnailJob).
        _RenderTaskDeque.add(new ThumbnailJob(this, input_path, output_path, w, h));
    }

    private VideoSessionCreateInfo _CreateInfo;

    public void enableExportTask(int proress, int total) {
        // This uses the same rule as the export path stored in complete(): the request's
        // _OutputVideoPath when it is set, otherwise the client's render output path, so the
        // result points at the file this task writes.
        String export_path = null != _Request._OutputVideoPath ? _Request._OutputVideoPath : _ProjectClient.getRenderOutputFilePath();
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 15;
        scene_opt.pixelFormat = "nv12";
        SoundProjectFactory.SoundOptions sound_opt = _ProjectClient.newSoundOptions();

        String video_content = _ProjectClient.getSceneJSON(scene_opt);
        String audio_content = _ProjectClient.getSoundJSON(sound_opt);
        final RenderTask task = new RenderTask(_StageHost);
        final MovieExportOptions option = _CreateInfo.getMovieExportOptions();
        // Without movie export options, the encoder, muxer and file format are left unconfigured
        // on the task.
        if (null != option) {
            task.configureVideo(option.getVideoEncoderOptions());
            task.configureMuxer(option.getMuxerOptions());
            task.setFileFormat(option.getFileFormat());
        }

        // Scene and sound JSON are both passed here, while the thumbnail tasks below pass null
        // audio.
        task.setContent(video_content, audio_content, _ProjectClient.getBaseURL());
        task.setOutputURL(export_path);

        // proress and total place this task's progress inside the overall range; see
        // RenderTaskWrapper.onProgress.
        final RenderTaskWrapper wrapper = new RenderTaskWrapper(this, task, proress, total);

        _RenderTaskDeque.add(wrapper);
    }

    public void enablePreviewThumbnailTask() {
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 0;
        scene_opt.frameCount = 8;
        scene_opt.width = 120;
        scene_opt.height = 120;
        String video_content = _ProjectClient.getSceneJSON(scene_opt);
        String preview_thumbnail_path = _ProjectClient.getPreviewThumbnailPath();

        RenderTask task = new RenderTask(_StageHost);
        task.setContent(video_content, null, _ProjectClient.getBaseURL());
        task.setOutputURL(preview_thumbnail_path);
        // The fixed range of 0 to 100 reports this task's progress as if it were the only task.
        RenderTaskWrapper wrapper = new RenderTaskWrapper(this, task, 0, 100);

        _RenderTaskDeque.add(wrapper);

    }


    public void enableExportThumbnailTask(int proress, int total) {
        // getThumbnailExportOptions() must be non-null here, and its count sets how many frames
        // are rendered; complete() builds the same number of file names.
        ThumbnailExportOptions option = _CreateInfo.getThumbnailExportOptions();

        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 15;
        scene_opt.frameCount = option.count;
        scene_opt.width = _CreateInfo.getVideoWidth();
        scene_opt.height = _CreateInfo.getVideoHeight();
        if (_ProjectClient.isImageProject()) {
            // Image projects add bit 0x20 on top of the export flags, for example 15 | 0x20 = 47.
            scene_opt.flags |= 0x20;
        }

        _ProjectClient.setWaterMarkPath(_CreateInfo.getWaterMarkPath());
        _ProjectClient.setWaterMarkPosition(_CreateInfo.getWaterMarkPosition());
        String video_content = _ProjectClient.getSceneJSON(scene_opt);
        String export_thumbnail_path = _ProjectClient.getExportThumbnailPath();

        final RenderTask task = new RenderTask(_StageHost);
        task.setContent(video_content, null, _ProjectClient.getBaseURL());
        task.setOutputURL(export_thumbnail_path);

        RenderTaskWrapper wrapper = new RenderTaskWrapper(this, task, proress, total);

        _RenderTaskDeque.add(wrapper);
    }


    public void enableExportThumbnailWithoutAnimationTask(int proress, int total) {
        ThumbnailExportOptions option = _CreateInfo.getThumbnailExportOptions();

        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        // Unlike the animated export thumbnails, this task uses a fixed 128x128 size and its own
        // flags rather than the video size.
        scene_opt.flags = 6;
        scene_opt.frameCount = option.count;
        scene_opt.width = 128;
        scene_opt.height =128;


        _ProjectClient.setWaterMarkPath(_CreateInfo.getWaterMarkPath());
        _ProjectClient.setWaterMarkPosition(_CreateInfo.getWaterMarkPosition());
        String video_content = _ProjectClient.getSceneJSON(scene_opt);
        String export_thumbnail_path = _ProjectClient.getExportThumbnailWithoutAnimationPath();

        final RenderTask task = new RenderTask(_StageHost);
        task.setContent(video_content, null, _ProjectClient.getBaseURL());
        task.setOutputURL(export_thumbnail_path);

        RenderTaskWrapper wrapper = new RenderTaskWrapper(this, task, proress, total);

        _RenderTaskDeque.add(wrapper);
    }

    public void complete() {
        Project project = _ProjectClient.getProject();
        final EditorResult result = new EditorResult();
        result.setContentType(project.getType());

        result.setDurationNano(project.getDurationNano());
        result.setTimestamp();
        result.fromProject(project);
        // This follows the same path rule as enableExportTask.
        result.setExportPath(null != _Request._OutputVideoPath ? _Request._OutputVideoPath : _ProjectClient.getRenderOutputFilePath());

        String export_thumbnail_path = _ProjectClient.getExportThumbnailPath();
        int thumbnail_count = _CreateInfo.getThumbnailExportOptions().count;

        // The thumbnail path is a format pattern that takes a 1-based index; with a count of 3 and
        // a pattern such as t_%d.jpg, the list is t_1.jpg, t_2.jpg, t_3.jpg. When there is no
        // path, no list is set.
        if (null != export_thumbnail_path) {
            String[] thumb_list = new String[thumbnail_count];
            for (int i = 0; i < thumb_list.length; ++i) {
                thumb_list[i] = String.format(export_thumbnail_path, i + 1);
            }

            result.setExportThumbnail(thumb_list);
        }

        String export_without_path = _ProjectClient.getExportThumbnailWithoutAnimationPath();
        // The list without animation is attached only when the project has DIY overlays and the
        // path is non-null; it uses the same count and numbering as the list above.
        if (project.getDIYOverlays().size()>0 && null != export_without_path) {

            String[] thumb_list = new String[thumbnail_count];
            for (int i = 0; i < thumb_list.length; ++i) {
                thumb_list[i] = String.format(export_without_path, i + 1);
            }

            result.setExportThumbnailWithoutAnimation(thumb_list);
        }

        // Nanoseconds elapsed since start().
        long time_diff = System.nanoTime() - _StartTimestamp;
        result.setRenderTimeNano(time_diff);

        String[] thumbnail = result.getThumbnail();
        // The first entry of the result's thumbnail list is decoded, then rewritten as a JPEG at
        // quality 70 with the size given by the request's output thumbnail fields.
        Bitmap originalImage = BitmapFactory.decodeFile(thumbnail[0]);
        BitmapUtil.writeBitmap(_Request._OutputThumbnailPath, originalImage, _Request._OutputThumbnailWidth, _Request.getOutputThumbnailHeight(), Bitmap.CompressFormat.JPEG, 70);

        // The listener is told last, after the output thumbnail file has been written.
        if (null != _OnRenderTaskListener)
            _OnRenderTaskListener.onRenderTaskCompletion(result);
    }

    void handleSingleTaskCompletion() {
        // Finishing stops and disposes wrapped RenderTasks, while ThumbnailJob.finish does
        // nothing.
        for (Job job : _ActiveJobList) {
            job.finish();
        }
        _ActiveJobList.clear();
        // An empty queue means every enabled job has completed, so the result is assembled;
        // otherwise the next job starts and becomes the active one.
        if (_RenderTaskDeque.isEmpty()) {
            complete();
        } else {
            Job job = _RenderTaskDeque.removeFirst();
            job.start();
            _ActiveJobList.add(job);
        }
    }

    /**
     * Contract for queued work: start begins the job, finish releases it after it has reported
     * completion, and cancel aborts it whether or not it started; each job calls the manager's
     * onCompletion when it is done.
     */
    static abstract class Job {
        abstract void start();

        abstract void finish();

        abstract void cancel();
    }

    private long _StartTimestamp;
    // </editor-fold>

    public interface OnRenderTaskListener {
        void onRenderTaskProgress(int progress);

        void onRenderTaskCompletion(EditorResult result);

    }

    // <editor-fold defaultstate="collapsed" desc="Private Static Field">
    private static final int WHAT_SINGLE_RENDER_TASK_COMPLETION = 1;

    private static Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The manager is read from msg.obj because this callback is static and shared by all
            // instances.
            RenderTaskManager self = (RenderTaskManager) msg.obj;
            switch (msg.what) {
                case WHAT_SINGLE_RENDER_TASK_COMPLETION:
                    self.handleSingleTaskCompletion();
                    break;
            }

            // Returning false lets the Handler also run its own handleMessage, which this plain
            // Handler does not override.
            return false;
        }

    };
    private Handler _Handler;

}

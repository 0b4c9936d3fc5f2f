/*
 * Shows a progress screen while a project renders, then returns an editor result to the caller.
 * When the project connection delivers the project to onChange, render tasks are queued in a deque
 * according to the mode from the intent, and the first one is started. Each completion goes
 * through TaskHandler, which stops and disposes the finished task and then either starts the next
 * queued task or calls complete(). onProgress maps each task's elapsed time into that task's slice
 * of a single 0 to 100 bar, and complete() packs durations, output paths and thumbnail lists into
 * the result intent before finishing.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.frontend.android.RenderTask;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.view.ImmersiveSupport;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.inject.Inject;

public class RenderProgressActivity
        extends    Activity
        implements RenderTask.OnCompletionListener
        ,          RenderTask.OnProgressListener
        ,          ProjectConnection.OnChangeListener
{

    /**
     * Message codes for TaskHandler. PICK starts the next queued task and COMPLETE builds the
     * result; onCompletion picks one by whether the deque still holds tasks.
     */
    private static final int PICK_RENDER_TASK     = 0;
    private static final int COMPLETE_RENDER_TASK = 1;
    private final ProjectManagerClient _PMClient = new ProjectManagerClient();

    /**
     * Delivers the project for the intent URI to onChange; it is created in onCreate on top of
     * _PMClient.
     */
    ProjectConnection _ClipManager;

    @Inject
    ProjectClient _ProjectClient;
    /**
     * Intent extra that selects which tasks onChange queues; onCreate falls back to
     * RENDER_MODE_THUMBNAIL when the extra is absent.
     */
    public static final String RENDER_MODE = "RENDER_MODE";
    public static final int RENDER_MODE_EXPORT = 0;
    public static final int RENDER_MODE_THUMBNAIL = 1;


    /**
     * Tasks still waiting to run, in run order. A task is removed before it starts, so the running
     * task is never in here.
     */
    private Deque<RenderTask> _RenderTaskDeque = new ArrayDeque<RenderTask>();
    private TaskHandler _TaskHandler;
    private ProgressBar _RenderProgress;
    private TextView    _RenderText;
    private int         _RenderMode;

    private VideoSessionCreateInfo _CreateInfo;
    private RenderActivityComponent _Component;

    /**
     * Starts the activity for a result, with the project URI as intent data. CLEAR_TOP together
     * with SINGLE_TOP reuses an instance already in the task and clears the activities above it,
     * instead of stacking a second instance.
     */
    public static void
    launch(Activity  activity, int requestCode, Uri project_uri
            , int render_mode) {
        Intent i = new Intent(activity, RenderProgressActivity.class);
        i.setData(project_uri);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra(RENDER_MODE, render_mode);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Same as the Activity overload, but the result is delivered to the fragment under
     * requestCode.
     */
    public static void
    launch(Fragment fragment, int requestCode, Uri project_uri
            , int render_mode) {
        Intent i = new Intent(fragment.getActivity(), RenderProgressActivity.class);
        i.setData(project_uri);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra(RENDER_MODE, render_mode);
        fragment.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _ClipManager = new ProjectConnection(this, _PMClient);
        VideoSessionClient comp = Bootstrap.getVideoSessionClient(this);
        _CreateInfo = comp.getCreateInfo();
        setContentView(R.layout.activity_qupai_render_progress);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _RenderMode = getIntent().getIntExtra(RENDER_MODE,RENDER_MODE_THUMBNAIL);
        _TaskHandler = new TaskHandler();
        _RenderProgress = (ProgressBar)findViewById(R.id.renderProgress);
        _RenderText = (TextView)findViewById(R.id.renderText);

        _PMClient.onCreate(this);
        // Injection has to finish before the listener is registered and the URI is set below,
        // because onChange uses _ProjectClient.
        _Component = DaggerRenderActivityComponent.builder()
                .videoSessionClient(comp)
                .renderActivityModule(new RenderActivityModule(this))
                .build();
        _Component.inject(this);

        Uri uri = getIntent().getData();
        _ClipManager.addOnChangeListener(this);
        _ClipManager.setProjectUri(uri);
    }

    @Override
    protected void
    attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        ImmersiveSupport.attachBaseContext(this, newBase);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        ImmersiveSupport.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void
    onStart() {
        super.onStart();
    }

    @Override
    protected void
    onResume() {
        super.onResume();
    }

    @Override
    protected void
    onStop() {
        super.onStop();
    }



    @Override
    protected void
    onDestroy() {
        super.onDestroy();
        // Destroying the activity discards queued tasks that have not started yet. A task that is
        // already running is not in the deque, so it is not stopped here.
        clearTaskList();

        _ClipManager.removeOnChangeListener(this);
        _ProjectClient.onDestroy();
        _PMClient.onDestroy(this);
    }

    /**
     * Holds the last task whose completion was accepted. A repeated completion for that same task
     * returns early, so the task is not disposed twice and no extra task is picked.
     */
    private RenderTask _CurrentTask = null;

    /**
     * Only posts a message; the finished task is stopped and disposed in TaskHandler after this
     * callback returns. Whether to pick or complete is decided here, from the deque's size at this
     * moment.
     */
    @Override
    public void
    onCompletion(RenderTask task) {
        if(task == _CurrentTask) {
            return ;
        }else {
            _CurrentTask = task;
        }
        Message message = Message.obtain();

        if(_RenderTaskDeque.size() != 0) {
            message.what = PICK_RENDER_TASK;
        }else {
            message.what = COMPLETE_RENDER_TASK;
        }
        message.obj = task;
        _TaskHandler.sendMessage(message);
    }

    /**
     * Queues the main export. It writes a YUV video scene and the sound project to files, feeds
     * both to a task that writes to the render output path, and applies the session bitrate and,
     * when export options exist, their muxer settings. proress and total give the task's slice of
     * the bar.
     */
    private void
    enableExportTask(int proress, int total) {
        String export_path = _ProjectClient.getRenderOutputFilePath();
        final SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 15;
        SoundProjectFactory.SoundOptions sound_opt = _ProjectClient.newSoundOptions();
        final File video_file = _ProjectClient.writeYUVScene(scene_opt, "scene-export-video.json");
        final File audio_file = _ProjectClient.writeSound(sound_opt);

        RenderTask task = new RenderTask();
        task.setVideoBitrate(_CreateInfo.getOutputVideoBitrate());
        MovieExportOptions movie_options = _CreateInfo.getMovieExportOptions();
        if(movie_options != null) {
            task.configureMuxer(movie_options.getMuxerOptions());
        }
        task.setSource(video_file.getAbsolutePath(), audio_file.getAbsolutePath());
        task.setOutputURL(export_path);
        task.setProgressStart(proress);
        task.setProgressTotal(total);
        _RenderTaskDeque.add(task);
    }

    /**
     * Queues the preview render: an 8-frame 120x120 scene with no audio source, covering the whole
     * bar from 0 to 100.
     */
    private void
    enablePreviewThumbnailTask (){

        final SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 0;
        scene_opt.frameCount = 8;
        scene_opt.width = 120;
        scene_opt.height= 120;

        final File thumbnail_file = _ProjectClient.writeScene(scene_opt, "scene-preview.json");
        String preview_thumbnail_path = _ProjectClient.getPreviewThumbnailPath();

        RenderTask task = new RenderTask();
        task.setSource(thumbnail_file.getAbsolutePath(),
                null);
        task.setOutputURL(preview_thumbnail_path);
        task.setProgressStart(0);
        task.setProgressTotal(100);
        _RenderTaskDeque.add(task);

    }


    /**
     * Queues the export thumbnails: a 10-frame scene written after the session watermark is set,
     * rendered with no audio to the export thumbnail path.
     */
    private void
    enableExportThumbnailTask(int proress, int total) {
        final SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 15;
        scene_opt.frameCount = 10;
        _ProjectClient.setWaterMarkPath(_CreateInfo.getWaterMarkPath());
        _ProjectClient.setWaterMarkPosition(_CreateInfo.getWaterMarkPosition());
        final File thumbnail_file = _ProjectClient.writeScene(scene_opt, "scene-export-thumb.json");
        String export_thumbnail_path = _ProjectClient.getExportThumbnailPath();

        RenderTask task = new RenderTask();
        task.setSource(thumbnail_file.getAbsolutePath(),
                null);
        task.setOutputURL(export_thumbnail_path);
        task.setProgressStart(proress);
        task.setProgressTotal(total);
        _RenderTaskDeque.add(task);
    }

    /**
     * Queues the 128x128, 10-frame thumbnail variant, written to its own scene file and output
     * path. onChange queues it for a project with DIY overlays.
     */
    private void
    enableExportThumbnailWithoutAnimationTask(int proress, int total) {
        final SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 6;
        scene_opt.frameCount = 10;
        scene_opt.width = 128;
        scene_opt.height= 128;
        _ProjectClient.setWaterMarkPath(_CreateInfo.getWaterMarkPath());
        _ProjectClient.setWaterMarkPosition(_CreateInfo.getWaterMarkPosition());
        final File thumbnail_file = _ProjectClient.writeScene(scene_opt,
                "scene-export-without-animation-thumb.json");
        String export_thumbnail_path = _ProjectClient.getExportThumbnailWithoutAnimationPath();

        RenderTask task = new RenderTask();
        task.setSource(thumbnail_file.getAbsolutePath(),
                null);
        task.setOutputURL(export_thumbnail_path);
        task.setProgressStart(proress);
        task.setProgressTotal(total);
        _RenderTaskDeque.add(task);
    }

    private void
    clearTaskList(){
        for(RenderTask task: _RenderTaskDeque) {
            task.stop();
            task.dispose();
        }
        _RenderTaskDeque.clear();
    }

    /**
     * Builds the EditorResult from the project and the session duration limit, returns it with
     * RESULT_OK and the project URI, then finishes without a transition animation.
     */
    private
    void complete(){
        final Project project;
        project = _ProjectClient.getProject();

        EditorResult result = new EditorResult();
        result.setDurationNano(project.getDurationNano());
        result.setDurationLimit(_CreateInfo.getOutputDurationLimit());
        result.setTimestamp();
        result.fromProject(project);
        result.setExportPath(project.getExportPath());

        // The path is used as a format pattern and filled with 1 to 10. For example, i = 0 formats
        // with 1 and i = 9 formats with 10, which gives ten names.
        String export_thumbnail_path = project.getExportThumbnailPath(); ;
        if(export_thumbnail_path != null ) {
            String thumb_list[] = new String[10];
            for(int i = 0; i < thumb_list.length; i++) {
                thumb_list[i] = String.format(export_thumbnail_path, i+1);
            }
            result.setExportThumbnail(thumb_list);
        }

        String export_without_path = project.getExportThumbnailWithoutAnimationPath();
        // This list is added only when the project has DIY overlays, the same condition under
        // which onChange queues that render.
        if(project.getDIYOverlays().size() > 0 && export_without_path != null ) {
            String thumb_list[] = new String[10];
            for(int i = 0; i < thumb_list.length; i++) {
                thumb_list[i] = String.format(export_without_path, i+1);
            }
            result.setExportThumbnailWithoutAnimation(thumb_list);
        }

        // _StartTimestamp is set each time TaskHandler starts a queued task, so the time is
        // measured from the latest such start.
        long time_diff = System.nanoTime() - _StartTimestamp;

        result.setRenderTimeNano(time_diff);

        Intent in = new Intent();
        in.putExtra("qupai.edit.result", result.get());
        in.setData(project.getUri());
        setResult(RESULT_OK, in);
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Created in onCreate on the main thread, so messages are handled there. msg.obj is always the
     * task that just completed, as onCompletion sets it.
     */
    class TaskHandler extends Handler{

        @Override
        public void
        handleMessage(Message msg) {
            ((RenderTask)msg.obj).stop();
            ((RenderTask)msg.obj).dispose();

            switch(msg.what){
                case PICK_RENDER_TASK :
                    _StartTimestamp = System.nanoTime();
                    // removeFirst throws on an empty deque; onCompletion sends PICK only when the
                    // deque was non-empty.
                    RenderTask task = _RenderTaskDeque.removeFirst();
                    task.setOnCompletionListener(RenderProgressActivity.this);
                    task.setOnProgressListener(RenderProgressActivity.this);
                    task.start();
                    break;
                case COMPLETE_RENDER_TASK:
                    complete();
            }
            super.handleMessage(msg);
        }
    }

    private long    _StartTimestamp;

    /**
     * progress = start + (time / duration) * total, truncated to int. For the export task (start
     * 20, total 80) halfway through, this is 20 + 0.5 * 80 = 60%.
     */
    @Override
    public void
    onProgress(RenderTask task, float time) {
        int progress = (int)(task.getProgressStart() + (time/task.getDuration())*task.getProgressTotal());
        _RenderText.setText(progress + "%");
        _RenderProgress.setProgress(progress);
    }

    /**
     * Consumes every touch, so nothing reacts to input while rendering runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    /**
     * Queues the tasks for the mode and starts the first one here; the rest are started one at a
     * time from TaskHandler.
     */
    @Override
    public void
    onChange(ProjectConnection pc, Project project) {
        _ProjectClient.onStart();
        switch(_RenderMode) {
            case RENDER_MODE_EXPORT :
                // In export mode the thumbnails fill 0 to 20 and the video fills 20 to 100. The
                // optional last task starts at 100 with a total of 0, so the bar stays at 100%.
                enableExportThumbnailTask(0, 20);
                enableExportTask(20, 80);
                // The thumbnails without DIY overlays, which complete() lists, come last.
                if (project.getDIYOverlays().size() > 0) {
                    enableExportThumbnailWithoutAnimationTask(100, 0);
                }
                break;
            case RENDER_MODE_THUMBNAIL:
                enablePreviewThumbnailTask();
                break;
            // An unknown mode queues nothing, so the return is needed; otherwise remove() below
            // would throw NoSuchElementException on the empty deque.
            default:
                Assert.fail();
                return;
        }

        // The task leaves the deque before it starts, so onCompletion's emptiness check counts
        // only tasks still to run.
        RenderTask task = _RenderTaskDeque.remove();
        task.setOnCompletionListener(this);
        task.setOnProgressListener  (this);
        task.start();
    }
}

/*
 * The page runs in order. onCreate injects dependencies, opens the source with ImportTask and
 * refuses it if unreadable or too short, then sets up the two seek bars and a MediaPlayer preview
 * on the SurfaceView. getTrimDuration and getTrimStart turn the bars' positions into one clamped
 * range that the label, the preview and the import all share. startImport creates the project,
 * configures the task and starts it. Completion comes back on the UI thread to onImportCompletion,
 * which saves the clip and returns. _Importing marks a running import so onDestroy can cancel it
 * and remove the half-made project.
 */
package com.duanqu.qupai.trim;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.engine.session.PageRequest;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.SessionPageRequest;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Trims a gallery video and imports it: the user picks the range with the start and end bars
 * (its length kept within the project options' duration range), ImportTask writes that range,
 * cropped to the project's aspect, upright and scaled to the project's video size, into a new
 * project as its one clip, and the project's Uri goes back as the data of a RESULT_OK intent. A
 * file the import task cannot read, or one shorter than the shortest clip allowed, is refused.
 */
public class VideoTrimActivity extends Activity {

    private static final String TAG = "VideoTrimActivity";

    /**
     * Launch request that carries the source file path alongside the session page request it
     * copies.
     */
    public static final class Request extends SessionPageRequest {

        public Request(SessionPageRequest original) {
            super(original);
        }

        /**
         * Path of the file to trim; it is used both as the import task's source URL and as the
         * player's data source.
         */
        private String _Path;

        public Request setPath(String path) {
            _Path = path;
            return this;
        }

        String getPath() {
            return _Path;
        }
    }

    /**
     * Filled by the component built in onCreate, which must run before anything below reads these
     * fields.
     */
    @Inject
    TrimmerTracker _Tracker;
    @Inject
    OverlayManager _OverlayManager;
    @Inject
    ProjectOptions _ProjectOptions;

    private VideoSessionClient _SessionClient;
    private WorkspaceClient _Workspace;
    private ProjectConnection _Connection;
    private ImportTask _ImportTask;
    private MediaPlayer _Player;

    private SeekBar _StartBar;
    private SeekBar _EndBar;
    private TextView _DurationText;
    private View _NextButton;
    private ProgressBar _ProgressBar;

    /**
     * All times in ms.
     */
    private long _SourceDuration;
    /**
     * durationMin and durationMax times 1000; options of 2 and 8 give 2000 and 8000.
     */
    private long _MinDuration;
    private long _MaxDuration;

    /**
     * Picture size as played, 0 until the player is prepared.
     */
    private int _VideoWidth;
    private int _VideoHeight;

    /**
     * Set only in onPrepared; until then seeks from the bars are skipped.
     */
    private boolean _PlayerPrepared;
    /**
     * True from startImport until onImportCompletion; onDestroy reads it to cancel the task and
     * remove an unfinished project.
     */
    private boolean _Importing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection and theme come before super.onCreate so the window is built with the session's
        // theme.
        final Request request = PageRequest.from(this);
        _SessionClient = request.getVideoSessionClient(this);
        DaggerTrimmerComponent.builder()
                .trimmerModule(new TrimmerModule(this))
                .videoSessionClient(_SessionClient)
                .build()
                .inject(this);
        _SessionClient.getUISettings().applyTheme(this);

        super.onCreate(savedInstanceState);

        _ImportTask = new ImportTask();
        _ImportTask.setSourceURL(request.getPath());
        // realize must return 0 and the duration must be positive. Otherwise the page finishes
        // before any view, workspace or player is made.
        if (_ImportTask.realize() != 0 || _ImportTask.getDuration() <= 0) {
            Toast.makeText(this, R.string.qupai_video_import_failure, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        _SourceDuration = _ImportTask.getDuration();
        // With options of 2 and 8 seconds, _MinDuration is 2000 and _MaxDuration is 8000.
        _MinDuration = (long) (_ProjectOptions.durationMin * 1000);
        _MaxDuration = (long) (_ProjectOptions.durationMax * 1000);
        // A 1500 ms source against a 2000 ms minimum is refused here; a source at or above the
        // minimum goes on.
        if (_SourceDuration < _MinDuration) {
            Toast.makeText(this, R.string.qupai_video_too_short, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Workspace and connection exist only once the checks above pass, which is why onDestroy
        // tests _Workspace for null.
        _Workspace = _SessionClient.createWorkspace(this);
        _Connection = new ProjectConnection(_Workspace);

        FontUtil.applyFontByContentView(this, R.layout.activity_qupai_video_trim);

        _StartBar = (SeekBar) findViewById(R.id.trim_start_bar);
        _EndBar = (SeekBar) findViewById(R.id.trim_end_bar);
        _DurationText = (TextView) findViewById(R.id.trim_duration);
        _ProgressBar = (ProgressBar) findViewById(R.id.import_progress);
        _NextButton = findViewById(R.id.btn_next);

        // Both bars measure ms across the whole source, cast to int. The end bar starts at the
        // smaller of the source length and the longest allowed length: a 20000 ms source with an
        // 8000 max gives 8000, start 0. Listeners are attached only after that, so the label is
        // filled in by an explicit call.
        _StartBar.setMax((int) _SourceDuration);
        _EndBar.setMax((int) _SourceDuration);
        _EndBar.setProgress((int) Math.min(_SourceDuration, _MaxDuration));
        _StartBar.setOnSeekBarChangeListener(_RangeListener);
        _EndBar.setOnSeekBarChangeListener(_RangeListener);
        updateDurationText();

        _NextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _Player = new MediaPlayer();
        _Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept for the crop in startImport. They stay 0 if the player never prepares, and
                // then no crop is set.
                _VideoWidth = mp.getVideoWidth();
                _VideoHeight = mp.getVideoHeight();
                _PlayerPrepared = true;
                _Tracker.track(R.id.qupai_event_media_player_prepared, mp);
                // The preview starts at the same clamped start the import would use.
                mp.seekTo((int) getTrimStart());
                mp.start();
            }
        });
        // A data source failure is only logged. Import stays possible, with no preview and no
        // crop, because _VideoWidth stays 0.
        try {
            _Player.setDataSource(request.getPath());
            _Player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + request.getPath(), e);
        }
        ((SurfaceView) findViewById(R.id.video_surface)).getHolder().addCallback(_SurfaceCallback);
    }

    /**
     * Attaches the player to the surface while it exists and detaches it when the surface is
     * destroyed.
     */
    private final SurfaceHolder.Callback _SurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            _Player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            _Player.setDisplay(null);
        }
    };

    private final SeekBar.OnSeekBarChangeListener _RangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label updates on every change, whether from code or from the user. A seek
            // follows only user drags once the player is ready; progress is already in ms, since
            // each bar's max is the source duration.
            updateDurationText();
            if (fromUser && _PlayerPrepared) {
                // the preview shows the frame at the moved end of the range
                _Player.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * The bars' distance, kept within the duration range and the source.
     */
    private long getTrimDuration() {
        // Starting from the bars' gap, worked with min 2000, max 8000 and source 20000: start 3000
        // and end 5000 give 2000; start 0 and end 12000 give 8000. An end bar behind the start bar
        // gives a negative gap, which becomes the minimum.
        long duration = _EndBar.getProgress() - _StartBar.getProgress();
        duration = Math.max(duration, _MinDuration);
        duration = Math.min(duration, _MaxDuration);
        // Clamping to the minimum first and the maximum second means the maximum wins if the
        // minimum is larger. The source length then caps both, which matters when the maximum
        // exceeds the source.
        return Math.min(duration, _SourceDuration);
    }

    /**
     * The start bar's place, moved back where the range would run past the source's end.
     */
    private long getTrimStart() {
        // With source 20000, duration 8000 and the start bar at 15000, this gives min(15000,
        // 12000) = 12000, so the range ends exactly at the source's end.
        return Math.min(_StartBar.getProgress(), _SourceDuration - getTrimDuration());
    }

    private void updateDurationText() {
        // Passes seconds as a float to the format string; 8000 ms becomes 8.0f.
        _DurationText.setText(getString(R.string.qupai_trim_duration, getTrimDuration() / 1000f));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the tracker before normal dispatch, including touches a child view
        // consumes.
        _Tracker.onTouch();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _Tracker.onResume();
        _OverlayManager.onResume();
    }

    @Override
    protected void onPause() {
        // Overlay and tracker pause in the reverse of their order in onResume, before the player
        // is paused.
        _OverlayManager.onPause();
        _Tracker.onPause();
        // no player when the file was refused in onCreate
        if (_Player != null && _Player.isPlaying()) {
            _Player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // An import still running when the page goes away is cancelled and its project removed, so
        // no partial project is left.
        if (_Importing) {
            _ImportTask.cancel();
            _Connection.removeProject();
        }
        if (_Player != null) {
            _Player.release();
        }
        if (_Workspace != null) {
            _Workspace.release();
        }
        // Unlike the player and workspace, the task always exists here, because onCreate creates
        // it before any check can finish the page.
        _ImportTask.dispose();
        super.onDestroy();
    }

    private void startImport() {
        // A new video project comes first. If there is no project or no output filename, the
        // project is abandoned and the page stays open.
        _Connection.createNewProject(Project.TYPE_VIDEO);
        final String output = _Connection.getProject() == null ? null : _Connection.newFilename(".mov");
        if (output == null) {
            _Connection.abandonProject();
            Toast.makeText(this, R.string.qupai_no_sdcard_exit, Toast.LENGTH_SHORT).show();
            return;
        }

        // Read once here; the bars are disabled below, so the range stays fixed while the task
        // runs. The quarter count is getAngle in degrees divided by 90, mod 4: 270 gives 3 and 450
        // gives 1.
        final long start = getTrimStart();
        final long duration = getTrimDuration();
        final int width = _ProjectOptions.videoWidth;
        final int height = _ProjectOptions.videoHeight;
        // quarter turns that bring the picture upright
        final int quarter = _ImportTask.getAngle() / 90 % 4;

        _ImportTask.setOutputURL(output);
        _ImportTask.setTrim(start, duration);
        // Only when the player reported a size; without one, no crop is set and only transpose and
        // scale are given.
        if (_VideoWidth > 0 && _VideoHeight > 0) {
            // the largest centred part of the picture (as played) with the project's aspect,
            // given in the source's own orientation
            int crop_w = _VideoWidth;
            int crop_h = _VideoHeight;
            // Compares aspects without division. A 1920x1080 picture for a 480x480 project gives
            // 1920*480 > 1080*480, so crop_w becomes 1080*480/480 = 1080: a 1080x1080 square at x
            // 420, y 0.
            if (crop_w * height > crop_h * width) {
                crop_w = crop_h * width / height;
            } else {
                crop_h = crop_w * height / width;
            }
            int x = (_VideoWidth - crop_w) / 2;
            int y = (_VideoHeight - crop_h) / 2;
            // With an odd number of quarter turns the axes swap. A 1080x1920 picture gives x 0, y
            // 420, passed as 420, 0 with the square size unchanged.
            if (quarter % 2 == 1) {
                _ImportTask.setCrop(y, x, crop_h, crop_w);
            } else {
                _ImportTask.setCrop(x, y, crop_w, crop_h);
            }
        }
        // Every setting must be in place before the task is started at the end of this method.
        _ImportTask.setTranspose(quarter);
        _ImportTask.setScale(width, height);

        // Both listeners switch to the UI thread with runOnUiThread before touching views or the
        // project connection.
        _ImportTask.setProgressListener(new ImportTask.OnProgressListener() {
            @Override
            public void onProgress(ImportTask obj, final long ms) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ms is measured against the bar's max, which was set to the trim
                        // duration, so the bar fills as the written time approaches it.
                        _ProgressBar.setProgress((int) ms);
                    }
                });
            }
        });
        _ImportTask.setCompletionListener(new ImportTask.OnCompletionListener() {
            @Override
            public void onCompletion(ImportTask obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onImportCompletion(output, duration);
                    }
                });
            }
        });

        // The flag is set and the controls locked before start, so another tap on next or a bar
        // move cannot change the job while it runs.
        _Importing = true;
        _NextButton.setEnabled(false);
        _StartBar.setEnabled(false);
        _EndBar.setEnabled(false);
        _ProgressBar.setMax((int) duration);
        _ProgressBar.setVisibility(View.VISIBLE);
        // _Player exists here because the next button is wired only after the checks in onCreate
        // that could finish the page.
        if (_Player.isPlaying()) {
            _Player.pause();
        }
        _ImportTask.start();
    }

    private void onImportCompletion(String output, long duration) {
        // Cleared first, so the onDestroy that follows finish neither cancels nor removes the
        // project just completed.
        _Importing = false;

        // The clip's size is the project's video size, matching the setScale given to the import.
        // Its duration is the trimmed length passed through from startImport.
        final Clip clip = new Clip();
        clip.src = output;
        clip.width = _ProjectOptions.videoWidth;
        clip.height = _ProjectOptions.videoHeight;
        clip.setDurationMilli(duration);
        _Connection.addClip(clip);
        // Saved with the editor as the next UI mode, before its Uri is handed back.
        _Connection.saveProject(UIMode.EDITOR);

        _Tracker.track(R.id.qupai_event_import_cut_ok);

        final Intent data = new Intent();
        data.setData(_Connection.getProjectUri());
        setResult(RESULT_OK, data);
        finish();
    }
}

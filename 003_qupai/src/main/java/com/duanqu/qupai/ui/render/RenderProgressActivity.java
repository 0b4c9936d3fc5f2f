/*
 * Shows render progress and hands the render result back to the caller. onCreate builds a Dagger
 * component from the VideoSessionClient and a RenderActivityModule wrapping this activity, injects
 * the RenderSession, then gives it the _Binding callbacks. onStart, onStop and onDestroy are
 * passed on to the session. The session reports through the binding: progress updates the label
 * and bar, and completion sets RESULT_OK with the edit result and project URI and finishes the
 * activity with no transition.
 */
package com.duanqu.qupai.ui.render;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.view.ImmersiveSupport;

import javax.inject.Inject;

public class RenderProgressActivity extends Activity {

    @Inject
    RenderSession _Session;

    private TextView _RenderText;

    private ProgressBar _RenderProgress;

    private RenderActivityComponent _Component;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getExtras();
        VideoSessionClient comp = VideoSessionClient.getInstance(this, null);
        // The module gets this activity, so objects in the graph can be built against this screen.
        _Component = DaggerRenderActivityComponent.builder()
                .videoSessionClient(comp)
                .renderActivityModule(new RenderActivityModule(this))
                .build();

        // Injection has to come before any use of _Session, which stays null until this call.
        _Component.inject(this);

        setContentView(R.layout.activity_qupai_render_progress);
        // Keeps the screen on while the render runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _RenderProgress = (ProgressBar) findViewById(R.id.renderProgress);
        _RenderText     = (TextView)    findViewById(R.id.renderText);

        // The binding is attached only after both views are found, because its callbacks write to
        // them.
        _Session.setBinding(_Binding);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        ImmersiveSupport.attachBaseContext(this, newBase);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImmersiveSupport.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();

        _Session.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        _Session.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _Session.onDestroy();
    }

    /**
     * Callbacks the session forwards from the render tasks. They touch this activity's views and
     * its result.
     */
    private final RenderBinding _Binding = new RenderBinding() {

        @Override
        public void onRenderCompletion(EditorResult result) {
            Intent in = new Intent();
            // The caller reads the edit result under the key "qupai.edit.result", and the project
            // URI from the intent data.
            in.putExtra("qupai.edit.result", result.get());
            in.setData(_Session.getProjectUri());
            setResult(Activity.RESULT_OK, in);
            finish();
            // Zero enter and exit animations make the return to the caller instant.
            overridePendingTransition(0,0);
        }

        @Override
        public void onRenderProgress(int progress) {
            // A progress of 45 shows "45%" and moves the bar to 45.
            _RenderText.setText(progress + "%");
            _RenderProgress.setProgress(progress);
        }
    };
}

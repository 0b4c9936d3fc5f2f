/*
 * Shows progress while a project renders, then returns the result to the caller. onCreate reads
 * the page request from the intent and builds the render component from the request's
 * VideoSessionClient. It then injects the RenderSession and binds _Binding to it. The lifecycle
 * methods forward start, stop and destroy to the session. Progress and completion arrive through
 * the binding, which updates the bar and text, or sets RESULT_OK and finishes.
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
import com.duanqu.qupai.engine.session.PageRequest;
import com.duanqu.qupai.engine.session.SessionPageRequest;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.view.ImmersiveSupport;

import javax.inject.Inject;

public class RenderProgressActivity extends Activity {

    private ProgressBar _RenderProgress;
    private TextView    _RenderText;

    private RenderActivityComponent  _Component;

    @Inject
    RenderSession                   _Session;

    public static class Request extends RenderRequest {

        public Request(SessionPageRequest original) {

            super(original);
        }

        @Override
        protected void marshall(Intent intent) {

            super.marshall(intent);

            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of this activity and
            // removes any activities above it, instead of stacking a second one. NO_ANIMATION
            // skips the transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast expects the intent to come from a RenderProgressActivity.Request; any other
        // request type throws ClassCastException.
        RenderProgressActivity.Request request = (RenderProgressActivity.Request) PageRequest.from(this);

        VideoSessionClient comp = request.getVideoSessionClient(this);

        _Component = DaggerRenderActivityComponent
                .builder()
                .videoSessionClient(comp)
                .renderActivityModule(new RenderActivityModule(this, request))
                .build();

        // Injection must come before setBinding below, because _Session stays null until this
        // call.
        _Component.inject(this);

        setContentView(R.layout.activity_qupai_render_progress);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _RenderProgress = (ProgressBar) findViewById(R.id.renderProgress);
        _RenderText = (TextView) findViewById(R.id.renderText);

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

    private final RenderBinding _Binding = new RenderBinding() {
        @Override
        public void onRenderCompletion(EditorResult result) {

            final Intent in = new Intent();

            // The caller receives the editor result under this extra key, with the project URI as
            // the intent data.
            in.putExtra("qupai.edit.result", result.get());
            in.setData(_Session.getProjectUri());

            setResult(Activity.RESULT_OK, in);

            finish();

            // Zero for both animations makes the return to the caller immediate.
            overridePendingTransition(0, 0);
        }

        @Override
        public void onRenderProgress(int progress) {
            _RenderText.setText(progress + "%");
            _RenderProgress.setProgress(progress);
        }
    };
}

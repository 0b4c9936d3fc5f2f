/*
 * Owns the camera preview surface and the beauty-skin filter controls of the recorder: a toggle
 * button, a strength slider with a percent label, one-shot tips and an SVG intro animation.
 * onCreateView must run before any other method, since it looks up the views and builds the GL
 * surface whose renderer reads frames from the camera's surface texture. UI-thread changes reach
 * the renderer only through GLSurfaceView.queueEvent, so they run on the GL thread. The toggle,
 * the strength and the tip flags are written back to RecorderSession and read again in
 * onCreateView, so a new instance starts in the saved state.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duanqu.qupai.beautyskin.AnimationSVGPlayer;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;
import com.duanqu.qupai.view.SquareFrameLayout;

public class RecordBeautifySkin implements Observer,View.OnClickListener {
    private static final String TAG = "RecordBeautifySkin";

    private View _Root;
    private ImageView _BeautyBtn;
    private RecorderSession _Session;
    private GLSurfaceView mGLSurfaceView;
    private CameraSurfaceRenderer mSurfaceRenderer;
    private TextView mShowRatio;
    private SeekBar mSeekBar;
    private TextView mBeautyTips;
    private AnimationSVGPlayer _Player;
    /**
     * Slider strength, 0 to 100; it follows the slider while dragging but reaches the session and
     * renderer only when the drag ends or on onResume.
     */
    private int mProgress;
    private Handler _Handler;

    public RecordBeautifySkin(View root, RecorderSession session){
        _Root = root;
        _Session = session;
        // The handler runs CALLBACK on the looper of the thread that constructs this object.
        _Handler = new Handler(CALLBACK);
    }

    public void onCreateView(final RecorderBinding binding, final Context context) {

        mGLSurfaceView = (GLSurfaceView) _Root.findViewById(R.id.camera_surface);
        // Fixes the surface buffer at 480 by 480 pixels, whatever the view's on-screen size.
        mGLSurfaceView.getHolder().setFixedSize(480,480);

        // Must be called before setRenderer so that the GL context is created for OpenGL ES 2.
        mGLSurfaceView.setEGLContextClientVersion(2);
        
        mSurfaceRenderer = new CameraSurfaceRenderer(mGLSurfaceView, _Session.getCamera().addSurfaceTextureSink());
        mGLSurfaceView.setRenderer(mSurfaceRenderer);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        new CameraPreviewDetail(binding, mGLSurfaceView, mSurfaceRenderer);

        _BeautyBtn = (ImageView) _Root.findViewById(R.id.beautyBtn);
        _BeautyBtn.setOnClickListener(this);
        _BeautyBtn.setActivated(false);

        View webView=null;
        SquareFrameLayout layout=(SquareFrameLayout)_Root.findViewById(R.id.camera_frame);
        // If the web view layout cannot be inflated, _Player stays null and the intro animation
        // message is ignored.
        try {
            LayoutInflater inflater=LayoutInflater.from(context);
            webView=inflater.inflate(R.layout.fragment_qupai_video_recorder_webview,null);
        }catch (Exception e){
            webView=null;
        }
        if(webView!=null){
            webView.setVisibility(View.GONE);
            layout.addView(webView);
            _Player=new AnimationSVGPlayer((WebView) webView,context);
        }

        mProgress = _Session.getBeautyProgress();
        // Clamps only the upper end; for example, a stored 130 becomes 100, while a negative value
        // passes through.
        if(mProgress > 100) mProgress = 100;
        mShowRatio = (TextView) _Root.findViewById(R.id.process);
        mShowRatio.setText(mProgress + "%");

        mSeekBar = (SeekBar) _Root.findViewById(R.id.skinSeekBar);
        mSeekBar.setProgress(mProgress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mProgress = i;
                mShowRatio.setText(mProgress + "%");
                Log.w(TAG, "progress" + mProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.w(TAG, "seek bar start");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.w(TAG, "seek bar stop");
                // Saving and pushing the value happen once per drag here, rather than on every
                // onProgressChanged step.
                _Session.setBeautyProgress(mProgress);
                mGLSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mSurfaceRenderer.setAspectRatio(mProgress);
                    }
                });

            }
        });
        _BeautyBtn.setActivated(_Session.getBeautyOn());
        _BeautyBtn.setVisibility(_Session.getBeautyViewOn() ? View.VISIBLE : View.GONE);
        // Restores the shared flag before update(), which writes it back to the session.
        isRelativeBeautySkin = _Session.getRelatedBeautyOn();
        update();
    }

    @Override
    public void onClick(View v) {
        _BeautyBtn.setActivated(!_BeautyBtn.isActivated());
        update();
    }
    public void update() {
        // isBeauty is read when the Runnable is built on the calling thread, so the GL thread
        // applies the state at the moment of the call, even if the button flips again before run()
        // executes.
        mGLSurfaceView.queueEvent(new Runnable() {
            final boolean isBeauty = _BeautyBtn.isActivated();
            @Override
            public void run() {
                mSurfaceRenderer.setIsBeautySkin(isBeauty);
            }
        });
        // Turning on shows the slider, stops the icon animation and posts a message so the SVG
        // intro plays; turning off hides the slider and restarts the icon animation.
        if (_BeautyBtn.isActivated()) {
            startProgress();
            stopBeautyIconAnimation();
            _Handler.obtainMessage(WHAT_BEAUTY_SCREEN_START,this).sendToTarget();
        } else {
            stopProgress();
            startBeautyIconAnimation();
        }
        _Session.setBeautyOn(_BeautyBtn.isActivated());
        _Session.setRelatedBeautyOn(isRelativeBeautySkin);
    }

    public GLSurfaceView getSurfaceView(){
        return mGLSurfaceView;
    }

    public boolean beautyOn(){
        return _BeautyBtn.isActivated();
    }

    public void setBeautyOn(boolean isOn){
        _BeautyBtn.setActivated(isOn);
    }

    /**
     * Static, so it is shared by every instance; FacingSwitcherBinding sets it true when it turns
     * beauty on for the front camera.
     */
    private static boolean isRelativeBeautySkin = false;

    public void setRelatedBeautyOn(boolean isOn){
        isRelativeBeautySkin = isOn;
    }

    public boolean relatedBeautyOn(){
        return isRelativeBeautySkin;
    }

    private void startProgress() {
        _Root.findViewById(R.id.skinprocess).setVisibility(_Session.getBeautyViewOn() ? View.VISIBLE : View.INVISIBLE);
        // The open tip is shown once; afterwards the open flag is cleared and the close flag set,
        // so the next turn-off shows the close tip once.
        if (_Session.getBeautyTipsOpen() && _Session.getBeautyViewOn()) {
            mBeautyTips = (TextView) _Root.findViewById(R.id.beautyTips);
            mBeautyTips.setText(R.string.qupai_beautyskin_open);
            mBeautyTips.setVisibility(View.VISIBLE);
            // A Handler built here posts to the calling thread's looper and hides the tip 2000 ms
            // later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBeautyTips.setVisibility(View.INVISIBLE);
                }
            }, 2000);
            _Session.setBeautyTipsOpen(false);
            _Session.setBeautytipsclose(true);
        }
    }

    private void stopProgress() {
        _Root.findViewById(R.id.skinprocess).setVisibility(View.INVISIBLE);
        if (_Session.getBeautyTipsClose() && _Session.getBeautyViewOn()) {
            mBeautyTips = (TextView) _Root.findViewById(R.id.beautyTips);
            mBeautyTips.setText(R.string.qupai_beautyskin_close);
            mBeautyTips.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBeautyTips.setVisibility(View.INVISIBLE);
                }
            }, 2000);
            _Session.setBeautytipsclose(false);
        }
    }

    /**
     * Enables or disables the toggle. While beauty is on, the slider row takes visibility v if the
     * beauty view is allowed and becomes invisible if not; while beauty is off, the row is left
     * untouched.
     */
    public void showProgress(Boolean b,int v){
        _BeautyBtn.setEnabled(b);
        if(_BeautyBtn.isActivated()){
        _Root.findViewById(R.id.skinprocess).setVisibility(_Session.getBeautyViewOn() ? v : View.INVISIBLE);
        }
    }

    public void onResume(){
        mGLSurfaceView.onResume();
        // After the GL thread resumes, the current strength is queued to the renderer again.
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.setAspectRatio(mProgress);
            }
        });
    }

    public void onPause(){
        mGLSurfaceView.onPause();
    }

    public void onStop(){
        // Queued so the renderer tears down its surface texture on the GL thread.
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.destroySufaceTexture();
            }
        });
    }

    @Override
    public void update(Observable object, Object content) {
        // The notification content is expected to be the RecorderSession; while its state is
        // STARTED the toggle is disabled and the slider hidden, and otherwise both are restored.
        final RecorderSession mediator=(RecorderSession)content;
        if(mediator.getState()== RecorderSession.State.STARTED) {
            showProgress(false, View.INVISIBLE);
        }else{
            showProgress(true, View.VISIBLE);
        }
    }

    private void startBeautyIconAnimation() {
        _BeautyBtn.setBackgroundResource(R.drawable.anim_beauty_icon_show);
        AnimationDrawable ad = ((AnimationDrawable) _BeautyBtn.getBackground());
        // start() is only called when the drawable is not already running.
        if (!ad.isRunning())
            ad.start();
    }

    private void stopBeautyIconAnimation(){
        AnimationDrawable ad = ((AnimationDrawable) _BeautyBtn.getBackground());
        // The null check covers a background already cleared by setBackgroundResource(0) in an
        // earlier call.
        if(ad != null && ad.isRunning()) {
            ad.stop();
        }
        _BeautyBtn.setBackgroundResource(0);
    }
    private static final int WHAT_BEAUTY_SCREEN_START=1;

    private final Handler.Callback CALLBACK= new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case WHAT_BEAUTY_SCREEN_START:
                    if(_Player != null){
                        _Player.play("file:///android_asset/Qupai/recorder/ui/meiyan/document.svg",1000);
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    };
}

/*
 * Drives the beauty-skin feature of the recorder. It sets up the GL preview surface and its
 * renderer on the session camera, a toggle button, a strength slider and an optional web view that
 * plays an SVG animation. onCreateView must run before any other method, because every view and
 * renderer field is assigned there. Renderer calls are always queued onto the GL thread with
 * queueEvent. The on/off state, the slider value, the related flag and the one-time open/close tip
 * flags are read from the session and written back to it. The session observer hides the slider
 * while recording has started.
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

public class RecordBeautifySkin implements Observer, View.OnClickListener {
    private static final String TAG = "RecordBeautifySkin";
    private View _Root;
    private GLSurfaceView mGLSurfaceView;

    private ImageView _BeautyBtn;
    private RecorderSession _Session;
    private CameraSurfaceRenderer mSurfaceRenderer;
    private TextView mShowRatio;
    private SeekBar mSeekBar;
    private int mProgress;
    private AnimationSVGPlayer _Player;
    private TextView mBeautyTips;

    public RecordBeautifySkin(View root, RecorderSession session) {
        _Root = root;
        _Session = session;

        // Field initialisers run before the constructor body, so CALLBACK is already set here. The
        // Handler binds to the looper of the thread that builds this object.
        _Handler = new Handler(CALLBACK);
    }

    public void onCreateView(RecorderBinding recorderBinding, Context context) {
        mGLSurfaceView = (GLSurfaceView) _Root.findViewById(R.id.camera_surface);
        // Pins the surface buffer at 480x480, whatever size the view is laid out at.
        mGLSurfaceView.getHolder().setFixedSize(480,480);
        // The GLES version has to be chosen before setRenderer starts the GL thread.
        mGLSurfaceView.setEGLContextClientVersion(2);
        // The renderer draws from a new surface-texture sink added to the session camera.
        mSurfaceRenderer =  new CameraSurfaceRenderer(mGLSurfaceView,_Session.getCamera()
                .addSurfaceTextureSink());
        mGLSurfaceView.setRenderer(mSurfaceRenderer);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        new CameraPreviewDetail(recorderBinding,mGLSurfaceView,mSurfaceRenderer);

        _BeautyBtn = (ImageView) _Root.findViewById(R.id.beautyBtn);
        _BeautyBtn.setOnClickListener(this);
        _BeautyBtn.setActivated(false);

        View webviewLayout = null;
        SquareFrameLayout squareFrameLayout = (SquareFrameLayout) _Root.findViewById(R.id.camera_frame);

        // If inflation throws, webviewLayout stays null and _Player is never created. The SVG
        // animation is then skipped in CALLBACK.
        try {
            // inflate the web view used to play the SVG animation
            LayoutInflater inflater = LayoutInflater.from(context);
            webviewLayout = inflater.inflate(R.layout.fragment_qupai_video_recorder_webview, null);
        }catch(Exception e){
            webviewLayout = null;
        }

        if(webviewLayout != null) {
            webviewLayout.setVisibility(View.GONE);
            squareFrameLayout.addView(webviewLayout);
            _Player = new AnimationSVGPlayer((WebView) webviewLayout, context);
        }

        // Restores the last saved slider value, so the label, the slider and later renderer calls
        // all start from the same number.
        mProgress = _Session.getBeautyProgress();
        mShowRatio = (TextView) _Root.findViewById(R.id.process);
        mShowRatio.setText(mProgress + "%");
        mSeekBar = (SeekBar) _Root.findViewById(R.id.skinSeekBar);
        mSeekBar.setProgress(mProgress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.w(TAG,"seek bar stop");
                // The value is saved and sent to the renderer only when the drag ends. It is sent
                // on the GL thread, because the renderer lives there.
                _Session.setBeautyProgress(mProgress);
                mGLSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mSurfaceRenderer.setAspectRatio(mProgress);
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.w(TAG,"seek bar start");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the cached value and the label change. For example, moving
                // to 40 shows "40%", but the renderer keeps its old value until the touch stops.
                mProgress = progress;
                mShowRatio.setText(progress  + "%");
                Log.w(TAG,"progress" + progress);
            }
        });
        _BeautyBtn.setActivated(_Session.getBeautyOn());
        // isRelativeBeautySkin is static, so this restored value is shared with every other
        // instance.
        isRelativeBeautySkin = _Session.getRelatedBeautyOn();
        // Applies the restored state: renderer flag, slider or icon animation, and the write-back
        // to the session.
        update();
    }

    @Override
    public void onClick(View v) {
        _BeautyBtn.setActivated(!_BeautyBtn.isActivated());
        update();
    }

    public void update(){
        mGLSurfaceView.queueEvent(new Runnable() {
            // Reads the button state now, on the UI thread, so the GL thread applies the value as
            // it was when update() was called.
            final boolean isBeauty = _BeautyBtn.isActivated();
            @Override
            public void run() {
                mSurfaceRenderer.setIsBeautySkin(isBeauty);
            }
        });

        if(_BeautyBtn.isActivated()) {
            startProgress();
            stopBeautyIconAnimation();
            // Plays the SVG animation through CALLBACK only when beauty turns on.
            _Handler.obtainMessage(WHAT_BEAUTY_SCREEN_START, this).sendToTarget();
        }
        else {
            stopProgress();
            startBeautyIconAnimation();
        }

        // The session is written last, after the UI reflects the new state. Both flags are stored,
        // even when they did not change.
        _Session.setBeautyOn(_BeautyBtn.isActivated());

        _Session.setRelatedBeautyOn(isRelativeBeautySkin);
    }


    public GLSurfaceView getSurfaceView(){

        return mGLSurfaceView;
    }


    /**
     * @return 美肌是否打开
     */
    public boolean beautyOn(){
        // Reflects only the button state. It can differ from the renderer until update() runs.
        return _BeautyBtn.isActivated();
    }

    /**
     * 设置美肌是否打开
     */
    public void setBeautyOn(boolean isOpen){
        // Changes only the button. Callers must call update() for the renderer and session to
        // follow.
        _BeautyBtn.setActivated(isOpen);
    }

    /**
     * Static, so every instance reads and writes one value.
     */
    private static boolean isRelativeBeautySkin = false;

    public void setRelatedBeautyOn(boolean isOpen){
        isRelativeBeautySkin = isOpen;
    }

    public boolean relatedBeautyOn(){
        return  isRelativeBeautySkin;
    }

    private void startProgress(){
        _Root.findViewById(R.id.skinprocess).setVisibility(View.VISIBLE);
        // The open tip shows at most once. Clearing the open flag and setting the close flag means
        // the next stopProgress shows the close tip once.
        if(_Session.getBeautyTipsOpen()) {
            mBeautyTips = (TextView) _Root.findViewById(R.id.beautyTips);
            mBeautyTips.setText(R.string.qupai_beautyskin_open);
            mBeautyTips.setVisibility(View.VISIBLE);
            // new Handler() posts on the current thread's looper. The tip hides after 2000 ms.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    mBeautyTips.setVisibility(View.INVISIBLE);
                }
            }, 2000);
            _Session.setBeautyTipsOpen(false);
            _Session.setBeautytipsclose(true);
        }
    }

    private void stopProgress(){
        _Root.findViewById(R.id.skinprocess).setVisibility(View.INVISIBLE);
        // Shown only after an open tip set the flag. The flag is then cleared, so after one on/off
        // cycle neither tip appears until the session flags change.
        if(_Session.getBeautyTipsClose()) {
            mBeautyTips = (TextView) _Root.findViewById(R.id.beautyTips);
            mBeautyTips.setText(R.string.qupai_beautyskin_close);
            mBeautyTips.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    mBeautyTips.setVisibility(View.INVISIBLE);
                }
            }, 2000);
            _Session.setBeautytipsclose(false);
        }
    }

    public void showProgress(Boolean b, int v){
        // The button is always enabled or disabled. The slider's visibility is changed only while
        // beauty is on, so an off state keeps it hidden.
        _BeautyBtn.setEnabled(b);
        if(_BeautyBtn.isActivated()) {
            _Root.findViewById(R.id.skinprocess).setVisibility(v);
        }
    }

    public void onResume(){
        mGLSurfaceView.onResume();
        // Sends the stored slider value again once the GL view has resumed.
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
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Queued on the GL thread, so the texture is destroyed in the context that owns
                // it.
                mSurfaceRenderer.destroySufaceTexture();
            }
        });
    }

    @Override
    public void update(Observable observable, Object argv) {
        RecorderSession mediator = (RecorderSession) argv;

        // Only STARTED hides the slider and locks the button. Every other state restores both.
        if (mediator.getState() == RecorderSession.State.STARTED)
            showProgress(false, View.INVISIBLE);
        else
            showProgress(true, View.VISIBLE);
    }

    private void startBeautyIconAnimation(){
        // The background must be an AnimationDrawable resource for the cast below to hold.
        _BeautyBtn.setBackgroundResource(R.drawable.anim_beauty_icon_show);
        AnimationDrawable animation = (AnimationDrawable)_BeautyBtn.getBackground();
        if(!animation.isRunning())
            animation.start();
    }

    private void stopBeautyIconAnimation(){
        AnimationDrawable animation = (AnimationDrawable)_BeautyBtn.getBackground();
        if(null != animation) {
            if(animation.isRunning()) {
                animation.stop();
            }
        }
        // Resource id 0 clears the background once the animation has stopped.
        _BeautyBtn.setBackgroundResource(0);
    }

    private final static int WHAT_BEAUTY_SCREEN_START  = 0x01;

    private final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_BEAUTY_SCREEN_START:

                    if(_Player != null) {
                        String svgUrl = "file:///android_asset/Qupai/recorder/ui/meiyan/document.svg";
                        _Player.play(svgUrl, 1000);
                    }

                    break;
                default:
                    break;
            }

            // Returning false lets the Handler's own handleMessage run afterwards. Handler is not
            // subclassed here, so that call does nothing.
            return false;
        }
    };

    private Handler _Handler;
}

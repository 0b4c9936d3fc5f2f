/*
 * Connects the recorder's beauty effect to the camera preview and its controls. onCreateView must
 * run first, because it creates the renderer, button, seek bar and SVG player that the other
 * methods use. It also registers the surface callbacks and installs a BeautyRenderer as the
 * camera's renderer callback. Each button toggle goes through update(), which pushes the on/off
 * state to the renderer and the session. update() then shows or hides the progress area and
 * one-shot tips, and either queues the SVG animation or restarts the icon animation. Seek bar
 * drags update the label live but reach the session and renderer only when the drag ends.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duanqu.qupai.android.camera.CameraSurfaceController;
import com.duanqu.qupai.beautyskin.AnimationSVGPlayer;
import com.duanqu.qupai.render.BeautyRenderer;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public  class RecordBeautifySkin implements Observer, View.OnClickListener ,SurfaceHolder.Callback {

    private static final String TAG = "RecordBeautifySkin";

    private View _Root;
    private ImageView _BeautyBtn;
    private SeekBar mSeekBar;
    private BeautyRenderer _Renderer;
    private RecorderSession _Session;
    private TextView mShowRatio, mBeautyTips;
    /**
     * Latest seek bar value: onProgressChanged overwrites it on every step and onStopTrackingTouch
     * commits it.
     */
    private int mProgress;
    private CameraSurfaceController mSurfaceController;
    private SurfaceView mSurfaceView = null;
    private AnimationSVGPlayer _Player;

    public RecordBeautifySkin(View root, RecorderSession beautyskinmediator){
        _Root = root;
        _Session  = beautyskinmediator;
        // CALLBACK is a field initializer, so it is already set when the constructor body runs;
        // the Handler binds to the calling thread's looper.
        _Handler= new Handler(CALLBACK);
    }

    public void onCreateView(RecorderBinding binding,
                             final Context context){
        RecorderSession mediator= binding.getSession();

        mSurfaceView = (SurfaceView) _Root.findViewById(R.id.camera_surface2);
        mSurfaceView.setVisibility(View.VISIBLE) ;

        // Fixes the surface buffer size to the session's video width and height, independent of
        // the view's on-screen size.
        mSurfaceView.getHolder().setFixedSize(mediator.getVideoWidth(), mediator.getVideoHeight());
        mSurfaceView.getHolder().addCallback(this);

        _Renderer = new BeautyRenderer(context.getAssets());
        // The camera keeps this renderer, so later setBeautyOn and updateProgress calls on
        // _Renderer act on the object the camera was given.
        _Session.getCamera().setRendererCallback(_Renderer);

        // beauty skin icon
        _BeautyBtn = (ImageView) _Root.findViewById(R.id.beautyBtn);
        _BeautyBtn.setOnClickListener(this);
        _BeautyBtn.setActivated(false);


        // beauty svg in recording frame
        View v = null;
        ViewGroup frame = (ViewGroup) _Root.findViewById(R.id.camera_frame);
        // Any exception while inflating the WebView layout leaves v null, so _Player stays null
        // and both the handler and onDestroy skip it.
        try{
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.fragment_qupai_video_recorder_webview, frame, false);
        }
        catch (Exception ex) {
            v=null;
        }
        if(v != null) {
            v.setVisibility(View.GONE);
            frame.addView(v);
            _Player = new AnimationSVGPlayer((WebView)v, context.getResources());
        }

        // porgress bar in beauty screen, when the beauty skin button is clicked
        mProgress = (( _Session.getBeautyProgress()>100 )? 100:    _Session.getBeautyProgress() );
        // mProgress has just been clamped to at most 100, so a stored 130 shows as "100%" and sets
        // the bar to 100.
        mShowRatio = (TextView) _Root.findViewById(R.id.process);
        mShowRatio.setText(mProgress + "%"); //显示进度百分比
        mSeekBar = (SeekBar) _Root.findViewById(R.id.skinSeekBar);
        mSeekBar.setProgress(mProgress);    //设置初始数值

        // register seekbar listener
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //拖动条停止拖动的时候调用
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.w(TAG, "seek bar stop");

                // Committing only when the drag stops means the session and renderer see one final
                // value instead of every intermediate step.
                _Session.setBeautyProgress(mProgress);
                _Renderer.updateProgress(mProgress);
            }

            //拖动条开始拖动的时候调用
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.w(TAG, "seek bar start");
            }
            //拖动条进度改变的时候调用
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                mProgress = progress;
                mShowRatio.setText(progress + "%"); //显示进度的百分比
                Log.w(TAG, "progress" + progress);
            }
        });


        // This amounts to beautyOn && isBeautyViewOn: on with the view on stays on, on with the
        // view off becomes off, and off stays off.
        _Session.setBeautyOn(_Session.getBeautyOn()?  mediator.isBeautyViewOn():    _Session.getBeautyOn());
        _BeautyBtn.setActivated(_Session.getBeautyOn());

        // update the button visibility according to the session
        _BeautyBtn.setVisibility((_Session.isBeautyViewOn())? View.VISIBLE :View.GONE);

        // update relative beautify skin
        isRelativeBeautySkin= _Session.getRelatedBeautyOn();

        // Brings the renderer, session, tips and icon animation in line with the button state
        // restored above.
        update();
    }

    @Override
    public void onClick(View v) {
        // A click only flips the activated flag; update() derives everything else from it.
        _BeautyBtn.setActivated(!(_BeautyBtn.isActivated()) );
        update();
    }

    public void update()
    {
        boolean isBeauty = ( _BeautyBtn.isActivated()) ;
        _Renderer.setBeautyOn(isBeauty);
        // The session is set first, so startProgress and stopProgress read the new state.
        _Session.setBeautyOn(isBeauty);

        if ( _BeautyBtn.isActivated()){
            // show seek bar when the beauty is ON
            startProgress();
            // update animation to illustrate
            stopBeautyIconAnimation();
            // The SVG plays later through CALLBACK, on the handler's thread, rather than inside
            // update().
            _Handler.obtainMessage(WHAT_BEAUTY_SCREEN_START,this).sendToTarget();
        }else{
            stopProgress();
            startBeautyIconAnimation();
        }
        // Writes the static relative flag back to the session on every update, so the session
        // keeps whatever setRelatedBeautyOn last set.
        _Session.setRelatedBeautyOn(isRelativeBeautySkin);
    }

    public View getSurfaceView() { return mSurfaceView; }
    public boolean beautyOn() {return _BeautyBtn.isActivated();}
    public void setBeautyOn(boolean b)  {  _BeautyBtn.setActivated(b);}

    /**
     * Static, so every instance shares it; onCreateView reloads it from the session.
     */
    private static boolean isRelativeBeautySkin  = false;
    public void setRelatedBeautyOn(boolean b) {isRelativeBeautySkin=b;}
    public boolean relatedBeautyOn() {return isRelativeBeautySkin ;}

    private static final int WHAT_BEAUTY_SCREEN_START= 1;

    /**
     * The open tip shows at most once per tips-open flag. After showing, it clears that flag and
     * sets the tips-close flag, so the next stopProgress shows the close tip once.
     */
    private void startProgress(){

        // Visibility follows the session flag, which update sets before this call.
        _Root.findViewById(R.id.skinprocess).setVisibility(
                _Session.getBeautyOn()? View.VISIBLE:View.INVISIBLE);

        if(_Session.getBeautyTipsOpen()
                && _Session.isBeautyViewOn()){
            mBeautyTips = (TextView) _Root.findViewById(R.id.beautyTips);
            mBeautyTips.setText(R.string.qupai_beautyskin_open);
            mBeautyTips.setVisibility(View.VISIBLE);
            // This handler runs on the current thread and hides the tip 2000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mBeautyTips.setVisibility(View.INVISIBLE);
                }
            }, 2000);
            _Session.setBeautyTipsOpen(false);
            _Session.setBeautytipsclose(true);
        }
    }

    /**
     * Called only when the button is off, after update has set the session flag false, so the
     * progress area becomes INVISIBLE here.
     */
    private void stopProgress(){

        _Root.findViewById(R.id.skinprocess).setVisibility(
                _Session.getBeautyOn()? View.VISIBLE:View.INVISIBLE);

        // The close tip appears only after startProgress has set the tips-close flag, and clearing
        // it here keeps it to one showing.
        if(_Session.getBeautyTipsClose()
                && _Session.isBeautyViewOn()){
            mBeautyTips = (TextView) _Root.findViewById(R.id.beautyTips);
            mBeautyTips.setText(R.string.qupai_beautyskin_close);
            mBeautyTips.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mBeautyTips.setVisibility(View.INVISIBLE);
                }
            }, 2000);
            _Session.setBeautytipsclose(false);
        }
    }

    /**
     * Enabled state always follows the argument, but the progress area is touched only while
     * beauty is active, so an inactive button keeps it hidden.
     */
    public void showProgress(Boolean enable,int visibility) {
        _BeautyBtn.setEnabled(enable);
        if (_BeautyBtn.isActivated()) {
            _Root.findViewById(R.id.skinprocess).setVisibility(visibility);
        }
    }

    /**
     * The notification content is cast to RecorderSession; while recording is STARTED the button
     * is disabled and the progress area is hidden.
     */
    @Override
    public void update(Observable observable, Object content) {
        RecorderSession mediator= (RecorderSession)content;
        if (mediator.getState() == RecorderSession.State.STARTED) {
            showProgress(false,View.INVISIBLE);
        }else{
            showProgress(true,View.VISIBLE);
        }
    }

   /**
    * The animation resource is set on every call, and start is skipped if that drawable is already
    * running.
    */
   private void  startBeautyIconAnimation(){
       _BeautyBtn.setBackgroundResource(R.drawable.anim_beauty_icon_show);
       Drawable drawable = _BeautyBtn.getBackground();
       if(drawable instanceof AnimationDrawable){
           AnimationDrawable animationDrawable = (AnimationDrawable)drawable;
           if(!animationDrawable.isRunning()){
               animationDrawable.start();
           }
       }
   }

    private void stopBeautyIconAnimation() {
        Drawable drawable = _BeautyBtn.getBackground();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) drawable;
            if (anim != null  &&  anim.isRunning()) {
                anim.stop();
            }
        }
        // Clears the background after stopping, so the icon no longer shows the animation
        // drawable.
        _BeautyBtn.setBackgroundResource(0);
    }


    /**
     * Returning false lets Handler fall through to its own handleMessage after this callback.
     */
    private final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case  WHAT_BEAUTY_SCREEN_START: {
                    // Load the document from the asset folder
                    if (null!=_Player   && _Session.isBeautyViewOn()) {
                        _Player.play("file:///android_asset/Qupai/recorder/ui/meiyan/document.svg", 1000);
                    }
                }
                break;
            }
            return false;
        }
    };
    private Handler _Handler;

    // surface
   @Override
    public  void surfaceCreated(SurfaceHolder surfaceHolder) {
        // renderr register of camera session
        mSurfaceController = _Session.getCamera().addSurface(surfaceHolder);

        // surfaceChanged and surfaceDestroyed dereference this controller, relying on
        // surfaceCreated coming first in the SurfaceHolder callback order.
        mSurfaceController.setVisible(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        mSurfaceController.setResolution(w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        _Session.getCamera().removeSurface(surfaceHolder);
        // Clearing the tips-close flag means a surface torn down mid-session does not show the
        // close tip later.
        _Session.setBeautytipsclose(false);

        mSurfaceController.setVisible(false);
        mSurfaceController  = null;
    }

    /**
     * Only a player that was successfully created is released.
     */
    public void onDestroy() {
        if(null != _Player) {
            _Player.release();
        }
    }
}

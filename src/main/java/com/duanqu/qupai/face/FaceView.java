/*
 * Draws red dots on the three key points of the biggest face found at the current playback time. A
 * progress callback registered on the player stores each reported time and invalidates the view.
 * onDraw then asks the face client for the front face set at that time and scales the points from
 * the face frame to the view size. A handler callback can also keep redrawing at a fixed interval
 * once a first update message is sent.
 */
package com.duanqu.qupai.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.media.android.ProjectPlayer;
import com.duanqu.qupai.media.android.ProjectPlayerControl;

public class FaceView extends View {
    public FaceView(Context context) {
        super(context);
        // CALLBACK is an instance field initialized right after super(), so it is already set when
        // the handler is built here.
        _Handler = new Handler(CALLBACK);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _Handler = new Handler(CALLBACK);
    }

    public FaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _Handler = new Handler(CALLBACK);
    }

    public void setFaceClient(FaceDetectClient c){
        _FaceClient = c;
    }

    public void setProjectPlayControl(ProjectPlayerControl ppc) {
        ppc.setOnProgressCallback(_ProgressListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_FaceClient == null){
            return;
        }

        FaceSet set = _FaceClient.getFrontFaceSet(_CurrentNano);
        Face face = set == null ? null : set.findBigFace();

        if(face == null) return;

        Log.e("Face", face.toString());

        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setTextSize(80);
        int radius = 20;
        // Key points live in a face.width by face.height frame; x 360 in a 720-wide frame lands at
        // 540 on a 1080-wide view.
        canvas.drawCircle(face.keyPoint[0] * getWidth() / face.width, face.keyPoint[1] * getHeight()/ face.height, radius, p);
        canvas.drawCircle(face.keyPoint[2] * getWidth()/ face.width, face.keyPoint[3] * getHeight()/ face.height, radius, p);
        canvas.drawCircle(face.keyPoint[4] * getWidth()/ face.width, face.keyPoint[5] * getHeight()/ face.height, radius, p);

    }

    /**
     * Records the player's time for the next onDraw and requests a redraw.
     */
    private ProjectPlayer.OnProgressCallback _ProgressListener
            = new ProjectPlayer.OnProgressCallback() {
        @Override
        public void onProgress(ProjectPlayer stage, long time_nano) {
            _CurrentNano = time_nano;
            invalidate();
        }
    };

    private FaceDetectClient _FaceClient;
    private Handler _Handler;
    private long _CurrentNano;
    public static final String TAG = "FaceView";
    /**
     * Delay in milliseconds between redraws posted by CALLBACK.
     */
    private static final int INTERVAL = 30;
    private static final int WHAT_VIEW_UPDATE = 1;

    /**
     * Invalidates the view carried in msg.obj and posts the same update again INTERVAL ms later,
     * so one message starts repeated redraws. Returning false lets the Handler's own handleMessage
     * run as well.
     */
    private Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_VIEW_UPDATE:
                    FaceView view = (FaceView) msg.obj;
                    view.invalidate();

                    Message m = Message.obtain();
                    m.what = WHAT_VIEW_UPDATE;
                    m.obj = FaceView.this;
                    _Handler.sendMessageDelayed(m, INTERVAL);
                    break;
            }

            return false;
        }
    };

}

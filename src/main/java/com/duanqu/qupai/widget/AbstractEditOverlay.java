/*
 * Positions an editable item inside this ViewGroup. The content view's placement, rotation and
 * size come from a chain of matrices: `_Transform` is applied first, then an optional
 * face-tracking matrix, then the finger offset `translate`. Any other child is centred on one
 * corner of the transformed content, and an optional dotted frame view is shown when the item gets
 * too small. Touch bindings feed drags into `translate` and handle rotate/scale gestures into
 * `_Transform`. Each change goes through invalidateTransform, which requests layout, and onLayout
 * runs validateTransform before placing children. MATRIX_UTIL and POINT_LIST are static, so every
 * instance shares them, and their results must be read right after they are written.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.editor.Detector;
import com.duanqu.qupai.editor.TimelineBar;
import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.recorder.R;

public abstract class AbstractEditOverlay extends ViewGroup {
    /**
     * Coordinate spaces a matrix passed to setTransform may be in; validateTransform rewrites
     * NORMALIZED and VIEWPORT input so that the working mode ends up as DEVICE.
     */
    public static final int MODE_NORMALIZED = 1;
    public static final int MODE_DEVICE     = 2;
    public static final int MODE_VIEWPORT   = 3;

    private static final String TAG = "EditOverlay";

    public interface OnChangeListener {
        void onChange(AbstractEditOverlay view);
    }

    /**
     * The gravity selects which corner of the transformed content a child is centred on; see
     * getPointFromMatrix.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int gravity;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.EditOverlay_Layout);
            // LEFT|TOP maps to corner index 0, so children without a gravity sit on the top-left
            // corner.
            this.gravity = a.getInteger(R.styleable.EditOverlay_Layout_android_layout_gravity, Gravity.LEFT | Gravity.TOP);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public AbstractEditOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractEditOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractEditOverlay(Context context) {
        this(context, (AttributeSet)null);
    }

    /**
     * Reference size used only by MODE_VIEWPORT conversions in transform and validateTransform.
     */
    private int _ViewportWidth = 640, _ViewportHeight = 640;
    public void setViewport(int w, int h) {
        _ViewportWidth   = w;
        _ViewportHeight  = h;
    }

    private OnChangeListener _Listener;
    public void setOnChangeListener(OnChangeListener listener) { _Listener = listener; }

    public abstract int  getContentWidth ();
    public abstract int  getContentHeight();
    public abstract void setContentWidth (int width);
    public abstract void setContentHeight(int height);
    public abstract View getContentView  ();

    /**
     * setConcat(translate, _Transform) applies `_Transform` first and then `translate`; unlike
     * getTransform, the face matrix is left out.
     */
    public void getDragTransformFromFinger(Matrix m) {
        m.setConcat(translate, _Transform);
        transform(m)    ;
    }
    public void getTransform(Matrix m) {
        m.set(convergeContent());
        transform(m)    ;
        Log.d("TRANSFORM","getTransform : "+_Transform.toString()+"mode : "+_TransformMode);
    }
    /**
     * In DEVICE mode this turns m into a map from normalized content (0..1) to normalized overlay
     * coordinates. Example: content 200x100, overlay 400x400, identity m: point (1,1) becomes
     * (0.5,0.5), then (100,50), then (0.25,0.125), then (0.75,0.625).
     */
    private void transform(Matrix m) {
        switch (_TransformMode) {
            case MODE_NORMALIZED:
                break;
            case MODE_DEVICE:
                m.preScale(getContentWidth(), getContentHeight());
                m.preTranslate(-.5f, -.5f);
                m.postScale(1.f / getWidth(), 1.f / getHeight());
                m.postTranslate(.5f, .5f);
                break;
            case MODE_VIEWPORT:
                m.preScale(getContentView().getMeasuredWidth(), getContentView().getMeasuredHeight());
                m.preTranslate(-.5f, -.5f);
                m.postScale(1.f / _ViewportWidth, 1.f / _ViewportHeight);
                m.postTranslate(.5f, .5f);
                break;
        }
    }

    public void setTransform(Matrix m) {
        setTransform(m, MODE_NORMALIZED);
    }
    /**
     * A null m is ignored; otherwise dotted mode is turned on with this matrix object itself held
     * as dotteMatrix.
     */
    public void setDotteMatrixAndMin(Matrix m,float min){
          if(m!=null){
              showDotte=true;
              this.dotteMatrix=m;
              this.showDotteWhenArrivedMin=min;
          }
    }
    public void translate(float tx,float ty){
        	translate.postTranslate(tx, ty);
    	    invalidateTransform();
    }
    Matrix faceMatrix;
    private float center_x;
    public void setFaceCenterX(float center_x) {
        this.center_x = center_x;
    }
    private float center_y;
    public void setFaceCenterY(float center_y) {
        this.center_y = center_y;
    }
    Matrix faceDotteMatrix= new Matrix();
    DynamicImage image;
    private boolean showDotteForFace;
    protected float face_unitX;
    protected float face_unitY;
    /**
     * Builds faceMatrix from the detector: scale is the face image width over the content width
     * (300 over 150 gives 2), then rotation by `rotate` radians, then translation from the stored
     * centre to the image centre. When faceDotteMatrix has been cleared by a gesture, only the
     * layout is requested.
     */
    public void trackFace2(Detector faceInfo){
        faceMatrix=new Matrix();
        float content_width=getContentWidth();
    	float content_height=getContentHeight();
    	float scale = faceInfo.image_width /(content_width);
    	faceMatrix.postScale(scale,scale);
        faceMatrix.postRotate((float) Math.toDegrees(faceInfo.rotate));
        faceMatrix.postTranslate(faceInfo.image_center_x-center_x,(faceInfo.image_center_y-center_y));
        image=faceInfo.image;
        face_unitX=faceInfo.unit_x;
        face_unitY=faceInfo.unit_y;
        if(faceDotteMatrix==null){
            invalidateTransform();
            return;
        }
        // `_Transform` is applied first and faceMatrix second; the scales decomposed from this
        // combined matrix give the on-screen size that is checked against the threshold.
        Matrix tegother=new Matrix();
        tegother.setConcat(faceMatrix, _Transform);
        MATRIX_UTIL.decomposeTSR(tegother);
        int image_width=(int) (MATRIX_UTIL.scaleX*getContentWidth());
        int image_height=(int) (MATRIX_UTIL.scaleY*getContentHeight());
        Matrix dm=new Matrix();
        if(image_width<showDotteWhenArrivedMin||image_height<showDotteWhenArrivedMin){
            if(!this.showDotteForFace){
            	this.showDotteForFace = true;
            }
            // The dotted frame is scaled so that the shorter content side equals the threshold,
            // e.g. a threshold of 210 px on 150x100 content gives 2.1, and 100 times 2.1 is 210.
            scale =(float) showDotteWhenArrivedMin/(float)Math.min(content_width,content_height) ;
            dm.postScale(scale,scale);
            dm.postRotate((float) Math.toDegrees(faceInfo.rotate));
            dm.postTranslate((faceInfo.image_center_x-center_x),faceInfo.image_center_y-center_y);
        }else{
            this.showDotteForFace=false;
            dm.reset();
        }
        faceDotteMatrix.set(dm);
        invalidateTransform();

    }
    /**
     * Only the matrix is copied and the mode recorded here; conversion to device space is left to
     * validateTransform on the next layout or touch.
     */
    public void setTransform(Matrix m, int mode) {
        _Transform.set(m);
        _TransformMode = mode;
        invalidateTransform();
    }

    /**
     * Converts `_Transform` into DEVICE mode once. With a zero content size it returns and keeps
     * the mode, so the conversion is retried later.
     */
    public void validateTransform() {
        Log.d("TRANSFORM", "before validateTransform : " + _Transform.toString() + "mode : " + _TransformMode);
        if (getContentWidth() == 0 || getContentHeight() == 0)
            return;

        switch (_TransformMode) {
            case MODE_NORMALIZED:
                // Wrapping M as screenWidth*(M(p/size + 0.5) - 0.5) makes it take centred content
                // pixels. Example: screen 1080, content 200x100, M a normalized shift of 0.1:
                // pixel (0,0) goes to (0.5,0.5), then (0.6,0.5), then (0.1,0), then (108,0).
                _Transform.preTranslate(0.5f, 0.5f);
                Log.d("VALIDATE","content_width : "+getContentWidth()+" content_height : "+getContentHeight());
                _Transform.preScale(1.f / getContentWidth(), 1.f / getContentHeight());
                _Transform.postTranslate(-.5f, -.5f);
                int width=getResources().getDisplayMetrics().widthPixels;
                Log.d("VALIDATE","Width : "+width);
                _Transform.postScale(width,width);

                // The translation part replaces `translate`, and `_Transform` is rebuilt from
                // rotation and scale alone (points are scaled first, then rotated), so any skew is
                // dropped.
                MATRIX_UTIL .decomposeTSR(_Transform);
                translate.setTranslate(MATRIX_UTIL.translateX,MATRIX_UTIL.translateY);
                _Transform.reset()                  ;

                _Transform.preRotate (MATRIX_UTIL.getRotationDeg());
                _Transform.preScale  (MATRIX_UTIL.scaleX, MATRIX_UTIL.scaleY);
                break;

            case MODE_DEVICE:
                // do nothing
                return;

            case MODE_VIEWPORT:
                // Example: viewport 640 and overlay 320 wide halve the x scale.
                _Transform.postScale((float)getWidth() / _ViewportWidth, (float)getHeight() / _ViewportHeight);
                break;
        }
        Log.d("TRANSFORM","after validateTransform : "+_Transform.toString()+"mode : "+_TransformMode);
        _TransformMode = MODE_DEVICE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // May be null when the layout has no view with this id; every later use checks for that.
        this.frame_indiator=findViewById(R.id.content_frame_indiator);
    }
    View frame_indiator;
    private boolean isDotted;
    /**
     * False hides the frame at once; true only allows onLayout to show it when dotted mode is
     * active.
     */
    public void setDottedFrameActivied(boolean isVisible){
        isDotted=isVisible;
        if(!isDotted&&frame_indiator!=null) frame_indiator.setVisibility(View.GONE);
    }

    public Matrix getDotteMatrix(){
        if(showDotte){
            return dotteMatrix;
        }
        return null;
    }
    /**
     * Returns the rotation and scale of `_Transform` plus the drag offset in `translate` divided
     * by the face unit sizes. Points are rotated, then scaled, then shifted.
     */
    public Matrix getFaceTransform(){
    	Matrix drag=new Matrix();    	
    	MATRIX_UTIL.decomposeTSR(_Transform);
		drag.postRotate(MATRIX_UTIL.getRotationDeg());
		drag.postScale(MATRIX_UTIL.scaleX,MATRIX_UTIL.scaleY);
		if(!translate.isIdentity()){
			Matrix tm=new Matrix();
			tm.set(translate);
			float scale_x=1.0f/face_unitX;
			float scale_y=1.0f/face_unitY;
			tm.postScale(scale_x, scale_y);
			MATRIX_UTIL.decomposeTSR(tm);
			drag.postTranslate(MATRIX_UTIL.translateX,MATRIX_UTIL.translateY);
		}
    	return drag;
    }
    public float getShowDotteWhenArrivedMin() {
        return showDotteWhenArrivedMin;
    }

    public void setShowDotteWhenArrivedMin(float dotteMin) {
        showDotteWhenArrivedMin = dotteMin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs first so the matrices below are already in device mode.
        validateTransform();

        onLayoutContent();
        // Integer division, so a width of 201 gives a half-width of 100.
        final float hw = getContentWidth () / 2;
        final float hh = getContentHeight() / 2;
        // left top
        POINT_LIST[0] =  -hw; POINT_LIST[1] = - hh;
        // right top
        POINT_LIST[2] =  hw; POINT_LIST[3] = - hh;
        // left bottom
        POINT_LIST[4] =  - hw; POINT_LIST[5] =  hh;
        // right bottom
        POINT_LIST[6] =  hw; POINT_LIST[7] =  hh;

        final int base_x = getWidth ()/2;
        final int base_y = getHeight()/2;

        // When dotted mode is on this is the dotted frame's matrix, so the handles follow the
        // frame instead of the content. Example: identity matrices, content 200x100, overlay
        // 400x400: the right-bottom corner (100,50) becomes (300,250), and a 40x40 child is laid
        // out at (280,230,320,270).
        Matrix together=converge();
        together.mapPoints(POINT_LIST)               ;

        int count=getChildCount();
        for(int i=0; i<count; ++i){
            View child=getChildAt(i);
            if(child==getContentView()) continue;
            if(child==frame_indiator) continue;
            int gravity=((LayoutParams) child.getLayoutParams()).gravity;
            int ix = getPointFromMatrix(gravity);
            int center_x=(int) POINT_LIST[ix]      ;
            int center_y=(int) POINT_LIST[ix + 1];

            int left =base_x+center_x;
            int top  =base_y+center_y;
            int right =base_x+center_x;
            int bottom=base_y+center_y;

            int half_w=child.getMeasuredWidth ()/2;
            int half_h=child.getMeasuredHeight()/2;
            int child_left  =left  -half_w;
            int child_top   =top   -half_h;
            int child_right =right +half_w;
            int child_bottom=bottom+half_h;
            Log.d("DIY_FRAME", "child_left : "+child_left+" child_top : "+child_top+
            " child_right : "+child_right+" child_bottom : "+child_bottom);

            child.layout(child_left, child_top, child_right, child_bottom);
        }
        // Runs after the children are placed, so handles keep their positions while the frame
        // stays hidden.
        if(!isDotted&&frame_indiator!=null){
            frame_indiator.setVisibility(View.GONE);
            return;
        }
        if(showDotte||showDotteForFace){
            if(frame_indiator!=null){
                frame_indiator.setVisibility(View.VISIBLE);
            	onLayoutDotte();
            }
        }else{
            if(frame_indiator!=null) frame_indiator.setVisibility(View.GONE);
        }
    }
    /**
     * Uses scaleX for both the half-width and the half-height, so a non-uniform scale is drawn
     * uniformly. getCenter reads the translation from the decomposition just made, so it must
     * follow decomposeTSR.
     */
    private void onLayoutDotte(){//虚线框布局
        Matrix together=convergeDotte();
        MATRIX_UTIL.decomposeTSR(together);
        Log.d("EDIT", "Dotte " + MATRIX_UTIL.toString());
        float hw = MATRIX_UTIL.scaleX*getContentWidth() / 2;
        float hh = MATRIX_UTIL.scaleX*getContentHeight() / 2;

        float cx = getCenter()[0];
        float cy = getCenter()[1];
        frame_indiator.setRotation(MATRIX_UTIL.getRotationDeg());

        frame_indiator.layout(
                (int)(cx - hw),
                (int)(cy - hh),
                (int)(cx + hw),
                (int)(cy + hh));
    }
    /**
     * Returns the x index in POINT_LIST of a corner as (row*2+col)*2. Example: BOTTOM|RIGHT gives
     * (1*2+1)*2 = 6. Any other gravity, such as CENTER, keeps row and column at 0, which is the
     * top-left corner.
     */
    private int getPointFromMatrix(int gravity){
        int row=0;
        int col=0;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                row = 0;
                break;
            case Gravity.BOTTOM:
                row = 1;
                break;
        }
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                col = 0;
                break;

            case Gravity.RIGHT:
                col = 1;
                break;
        }
        int point = (row * 2 + col) * 2;
        return point;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Holds `_Transform` as it was before the first moveToBottom or moveToTop. isMove stops later
     * moves from overwriting it until resore runs.
     */
    private Matrix rowMatrix=new Matrix();
    private boolean isMove;
    public void moveToBottom() {
        // The content's bottom edge ends 20dp above the overlay's bottom. Example: height 800,
        // 20dp = 40 px, content 100 tall: y = 360, and the shift of 310 puts the bottom edge at
        // 360, i.e. 40 px above the edge. Rotation and scale in `_Transform` are dropped.
        int y = getHeight() / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        if(!isMove) {
            rowMatrix.set(_Transform);
            isMove = true;
        }

        _Transform.reset();
        _Transform.postTranslate(0, y-getContentHeight()/2);
        invalidateTransform();
    }

    public void moveToTop() {
        int y =getHeight() / 2 ;
        if(!isMove) {
            rowMatrix.set(_Transform);
            isMove=true;
        }
        _Transform.reset();
        // Mirror of moveToBottom: the top edge ends 20dp below the overlay's top, with 20dp
        // rounded by dip2px.
        _Transform.postTranslate(0,-(y-getContentHeight()/2-dip2px(20)));
        invalidateTransform();
    }
    public int dip2px(float dipValue){
        // Adding 0.5 before truncation rounds positive values to the nearest pixel.
        return (int)(dipValue * getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Only `_Transform` is restored; drag offsets in `translate` are kept.
     */
    public void resore(){
        isMove=false;
        _Transform.set(rowMatrix);
        invalidateTransform();
    }
    /**
     * `_Transform` carries rotation and scale once in device mode. `translate` holds the
     * accumulated drag offset in overlay pixels.
     */
    protected final Matrix _Transform = new Matrix();
    protected final Matrix translate = new Matrix();
    private   int          _TransformMode = MODE_DEVICE;

    /**
     * Cached inverse of converge(), rebuilt lazily by fromEditorToContent after any
     * invalidateTransform.
     */
    private final Matrix   _InverseTransform = new Matrix ();
    private boolean        _InverseTransformInvalidated = false;

    private void invalidateTransform() {
        _InverseTransformInvalidated = true;

        requestLayout();
    }

    /**
     * Lays the content view out unrotated at scaleX times its content size, centred on the overlay
     * centre plus the translation, and lets setRotation turn it. Example: scale 1.5, content
     * 200x100, offset (50,-20), overlay 400x400: layout (100,105,400,255).
     */
    private void onLayoutContent() {
        Matrix together=convergeContent();
        MATRIX_UTIL.decomposeTSR(together);
        Log.d("EDIT", "Content "+MATRIX_UTIL.toString());
        float hw = (MATRIX_UTIL.scaleX * getContentWidth()) / 2;
        float hh = (MATRIX_UTIL.scaleX * getContentHeight()) / 2;

        float cx = getCenter()[0];
        float cy = getCenter()[1];
        getContentView().setRotation(MATRIX_UTIL.getRotationDeg());
        getContentView().layout(
                (int)(cx - hw),
                (int)(cy - hh),
                (int)(cx + hw),
                (int)(cy + hh));

    }

    public float[] getCenter() {
        float[] center_point=new float[2];
        // Integer halves of the overlay size plus the translation from whichever decomposeTSR call
        // ran last.
        center_point[0] = getWidth()/2+ MATRIX_UTIL.translateX;
        center_point[1] = getHeight()/2+MATRIX_UTIL.translateY;
        return center_point;
    }

    /**
     * Leaves `translate` and the face matrix untouched.
     */
    public void reset() {
        _Transform.reset();
        _TransformMode = MODE_DEVICE;

        invalidateTransform();
    }

    private void commit() {
        if (_Listener != null) {
            _Listener.onChange(this);
        }
    }

    /**
     * The point is taken into centred content space and tested against the half sizes. Example:
     * identity matrices, content 200x100, overlay 400x400: (290,240) maps to (90,40) and is
     * inside, while (310,200) maps to (110,0) and is outside.
     */
    public boolean contentContains(float x, float y) {
        fromEditorToContent(x,y);

        float ix=POINT_LIST[0];
        float iy=POINT_LIST[1];
        boolean isContains= Math.abs(ix)<=getContentWidth()/2&&Math.abs(iy)<=getContentHeight()/2;
        return isContains;
    }

    /**
     * Points go through `_Transform` first, then faceMatrix, then `translate`; a new matrix is
     * returned on each call.
     */
    private Matrix convergeContent() {
        Matrix together = new Matrix();
        if(faceMatrix!=null){
        	together .setConcat(translate, faceMatrix);
        	together.setConcat(together, _Transform);
        }else{        
	        together .setConcat(translate, _Transform);
        }
        return together;
    }

    private Matrix convergeDotte() {

        Matrix together = new Matrix();
        if(faceMatrix!=null){
        	// Face dotted mode uses the fixed-size faceDotteMatrix over the gesture's dotted
        	// matrix, or over `_Transform` when there is none. Otherwise the live face matrix is
        	// combined with dotteMatrix.
        	if(showDotteForFace) {
    	        together.setConcat(translate, faceDotteMatrix);
        		together.setConcat(together, showDotte?dotteMatrix:_Transform);
        	}else{
    	        together.setConcat(translate, faceMatrix);
        		together.setConcat(together, dotteMatrix);
        	}
        }else{
	        together.setConcat(translate, dotteMatrix);
        }
        return together;
    }
    private Matrix converge(){
        if(showDotte||showDotteForFace) return  convergeDotte();
        else return convergeContent();
    }
    /**
     * The result is left in POINT_LIST[0..1], with [2..3] used as scratch; callers must read it
     * before another mapping or layout reuses the shared array. If converge() cannot be inverted,
     * invert returns false and the previous inverse stays in use.
     */
    protected final void fromEditorToContent(float x, float y) {
        if (_InverseTransformInvalidated) {
            Matrix together=converge();
            together.invert(_InverseTransform);

            _InverseTransformInvalidated = false;
        }

        POINT_LIST[2] = x - getWidth ()/2;
        POINT_LIST[3] = y - getHeight()/2;

        _InverseTransform.mapPoints(POINT_LIST, 0, POINT_LIST, 2, 1);
    }

    /**
     * Maps through `_Transform` only, without the translate or face parts, and adds the overlay
     * centre; the result is in POINT_LIST[0..1].
     */
    protected final void fromContentToEditor(float x, float y) {
        POINT_LIST[2] = x;
        POINT_LIST[3] = y;

        _Transform.mapPoints(POINT_LIST, 0, POINT_LIST, 2, 1);

        POINT_LIST[0] += getWidth ()/2;
        POINT_LIST[1] += getHeight()/2;
    }

    /**
     * One instance for all overlays; every decomposeTSR call overwrites its fields.
     */
    protected  static final MatrixUtil MATRIX_UTIL = new MatrixUtil();

    /**
     * Four corner points as x,y pairs, also reused as scratch by the coordinate mappings.
     */
    private static final float[] POINT_LIST = new float[8];

    protected boolean            showDotte;
    protected Matrix dotteMatrix=new Matrix();
    /**
     * 70dp in pixels. Evaluated at field initialisation, which runs after the superclass
     * constructor, so resources are available.
     */
    protected float showDotteWhenArrivedMin=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,70, getResources().getDisplayMetrics());
    public void moveContent(float dx,float dy) {
            translate.postTranslate(dx,dy);
            invalidateTransform();
    }

    public class ContentTouchBinding implements OnTouchListener {
        float _LastX, _LastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Converts any pending setTransform before hit-testing, so the inverse is built from
            // device-mode matrices.
            validateTransform();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _LastX = event.getX();
                    _LastY = event.getY();
                    // Returning false lets the touch fall through to the view's own handling when
                    // it starts outside the content.
                    if(!contentContains(_LastX, _LastY)) return false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    if(_Tracker!=null)_Tracker.onMove(AbstractEditOverlay.this);
                    // Adds the finger movement since the last event, in overlay pixels, to
                    // `translate`.
                    moveContent(x - _LastX, y - _LastY);
                    _LastX = x;
                    _LastY = y;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    commit();
                    break;
            }
            return true;
        }
    }
    private GestureTracker _Tracker;
    public void setTracker(GestureTracker tracker) { _Tracker = tracker; }
    public interface GestureTracker {
        void onRotate(AbstractEditOverlay view);
        void onMove  (AbstractEditOverlay view);
    }
    private TimelineBar.CompletedEditBarDelay completedListener;
    public void setCompletedListener(TimelineBar.CompletedEditBarDelay listener){
        this.completedListener = listener;
    }

    /**
     * Turns drags on a handle view into rotation and scaling about the content centre. Event
     * coordinates are relative to the handle, so its left/top are added to get overlay
     * coordinates.
     */
    public class RotationScaleBinding implements OnTouchListener {
        private final View _View;

        private float _LastX, _LastY;

        public RotationScaleBinding(View view) {
            _View = view;
            _View.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _LastX = v.getLeft() + event.getX();
                    _LastY = v.getTop () + event.getY();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(_Tracker!=null)_Tracker.onRotate(AbstractEditOverlay.this);

                    update(v.getLeft() + event.getX(), v.getTop () + event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    commit();
                    break;
            }

            // Fires on every event of the gesture, not only on release.
            if (completedListener != null) {
                completedListener.completedEditBar();
            }
            return true;
        }

        /**
         * Example: centre (200,200), last point (300,200), new point (200,350): the scale is
         * 150/100 = 1.5 and the angle is atan2(150,0) - atan2(0,100) = 90 degrees. A last point on
         * the centre gives an infinite or NaN scale, and that step is skipped without moving the
         * last point.
         */
        private void update(float x, float y) {
            float x0 = getContentView().getLeft() + getContentView().getWidth()/2;
            float y0 = getContentView().getTop()  + getContentView().getHeight()/2;

            float dx = x - x0;
            float dy = y - y0;

            float dx0 = _LastX - x0;
            float dy0 = _LastY - y0;

            float scale = PointF.length(dx, dy) / PointF.length(dx0, dy0);
            float rot = (float)(Math.atan2(y - y0, x - x0) - Math.atan2(_LastY - y0, _LastX - x0));

            if (Float.isInfinite(scale) || Float.isNaN(scale)) return;
            if (Float.isInfinite(rot  ) || Float.isNaN(rot  )) return;

            _LastX = x;
            _LastY = y;

            Matrix m= new Matrix();
            m.set(_Transform);
            // Pre-rotation and pre-scale act in content space before the existing transform, so
            // the turn is about the content centre.
            m.preRotate  ((float)Math.toDegrees(rot));
            m.preScale   (scale, scale);
            Matrix dm=new Matrix();
            dm.set(dotteMatrix);
            if(faceMatrix!=null){
                Matrix tegother=new Matrix();
                tegother.setConcat(faceMatrix, m);
                MATRIX_UTIL.decomposeTSR(tegother);
            }else{
                MATRIX_UTIL.decomposeTSR(m);
            }
            int width=(int) (MATRIX_UTIL.scaleX*getContentWidth());
            int height=(int) (MATRIX_UTIL.scaleY*getContentHeight());
            // On crossing below the threshold, the dotted matrix is frozen at the current
            // transform and afterwards only rotates, so the frame keeps its size while the content
            // shrinks. Above the threshold all dotted state is cleared, including faceDotteMatrix,
            // which stops trackFace2's frame updates.
            if(width<showDotteWhenArrivedMin||height<showDotteWhenArrivedMin){
                if(!showDotte) {
                	showDotte = true;
                	dm.set(m);
                }else{
                    	dm.preRotate((float)Math.toDegrees(rot));
                }
            }else{
                showDotte  = false;
                showDotteForFace=false;
                faceDotteMatrix=null;
                dm.reset();
            }
            //限制缩放
            float constrainDiff= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, getResources().getDisplayMetrics());
            float scaleMin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15, getResources().getDisplayMetrics());
            // Growth stops once either side reaches the overlay size plus 10dp; e.g. a 400 px
            // overlay at density 2 gives 420, so a width of 430 with scale 1.1 is rejected.
            // Shrinking stops at 15dp.
            if(((width>=getWidth()+constrainDiff||height>=getHeight()+constrainDiff)&&scale>1)){
                return;
            }
            if(((width<=scaleMin||height<=scaleMin)&&scale<1)){
                return;
            }
            _Transform.set(m);
            if(showDotte){
            	dotteMatrix.set(dm);
            }else{
            	dotteMatrix.reset();
            }
            invalidateTransform();
        }

    }

}

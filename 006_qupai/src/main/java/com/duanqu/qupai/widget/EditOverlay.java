/*
 * Lays out an ImageView child with id android.R.id.content under one matrix that holds its
 * translation, rotation and scale, and pins every other child to a corner of the transformed
 * content. The matrix may be set in normalized, viewport or device units. Layout converts it once
 * to device units, meaning content-centred pixel points mapped to pixel offsets from the overlay
 * centre, and getTransform converts it back to normalized units. Two touch listeners edit the
 * matrix, one dragging the content and one rotating and scaling it from a handle view, and both
 * notify the OnChangeListener when a gesture ends. Layout, hit testing and point mapping all share
 * the static POINT_LIST and MATRIX_UTIL.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duanqu.qupai.geom.android.MatrixUtil;
import com.duanqu.qupai.recorder.R;

public class EditOverlay extends ViewGroup {

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes the overlay from the specs, then measures each child with the same specs so
        // onLayout can read their measured sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    private static final String TAG = "EditOverlay";

    /**
     * Units of _Transform. Normalized maps content 0..1 to overlay 0..1. Device maps
     * content-centred pixels to overlay-centred pixels. Viewport maps them against _ViewportWidth
     * by _ViewportHeight instead of the overlay size.
     */
    public static final int MODE_NORMALIZED         = 1;
    public static final int MODE_DEVICE             = 2;

    public static final int MODE_VIEWPORT           = 3;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.EditOverlay_Layout);
            // A child declared in XML without layout_gravity goes to the top-left corner.
            gravity = a.getInteger(R.styleable.EditOverlay_Layout_android_layout_gravity
                    , Gravity.LEFT | Gravity.TOP);
            a.recycle();

        }

        public LayoutParams(int width, int height) {
            super(width, height);
            // Gravity 0 matches no case in onLayout, so such a child sits on the top-left corner.
            gravity = 0;
        }

        public int gravity;
    }

    public EditOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditOverlay(Context context) {
        this(context, null);
    }

    public interface OnChangeListener {
        void onChange(EditOverlay editor);
    }

    /**
     * Read only when a viewport-mode matrix is converted, and no layout is requested here, so it
     * must be set before that conversion runs.
     */
    public void setViewport(int w, int h){
        _ViewportWidth = w;
        _ViewportHeight = h;
    }

    private int _ViewportWidth = 640;
    private int _ViewportHeight = 640;

    public void setOnChangeListener(OnChangeListener listener) {
        _Listener = listener;
    }
    private OnChangeListener _Listener;
    private ImageView _ContentView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onLayout and the mapping methods use this child directly, so the content must be an
        // ImageView with this id.
        _ContentView = (ImageView) findViewById(android.R.id.content);
    }

    public ImageView getContentView() {
        return _ContentView;
    }

    /**
     * Writes the matrix into m in normalized units, whatever units it is stored in. A device
     * matrix M becomes T(0.5)·S(1/width, 1/height)·M·S(contentW, contentH)·T(-0.5), the inverse of
     * the normalized branch of validateTransform. A normalized matrix that has not yet been
     * validated is copied unchanged.
     */
    public void getTransform(Matrix m) {
        m.set(_Transform);

        switch (_TransformMode) {

            case MODE_DEVICE: {
                m.preScale(_ContentView.getMeasuredWidth(), _ContentView.getMeasuredHeight());
                m.preTranslate(-0.5f, -0.5f);

                m.postScale(1f / getWidth(), 1f / getHeight());
                m.postTranslate(0.5f, 0.5f);
            }
            break;
            // A viewport matrix that has not been validated yet is rescaled against the viewport
            // size instead of the overlay size.
            case MODE_VIEWPORT:
                m.preScale(_ContentView.getMeasuredWidth(), _ContentView.getMeasuredHeight());
                m.preTranslate(-0.5f, -0.5f);

                m.postScale(1f / _ViewportWidth , 1f / _ViewportHeight);
                m.postTranslate(0.5f, 0.5f);
                break;
        }
    }

    public void setTransform(Matrix m) {
        setTransform(m, MODE_NORMALIZED);
    }

    /**
     * Stores m in the given units; conversion to device units waits for the next layout.
     */
    public void setTransform(Matrix m, int mode) {
        _Transform.set(m);
        _TransformMode = mode;
        invalidateTransform();
    }

    /**
     * Rewrites _Transform in device units and records that mode, so later calls do nothing until a
     * new matrix is set. For example, an identity normalized matrix with 320x320 content in a
     * 640x640 overlay becomes a scale of 2, and the content fills the overlay. A viewport matrix
     * is only post-scaled by overlay size over viewport size. Content and overlay must already be
     * measured.
     */
    private void validateTransform() {
        switch (_TransformMode) {

            case MODE_DEVICE:
                return;

            case MODE_NORMALIZED:
                _Transform.preTranslate(0.5f, 0.5f);

                _Transform.preScale(1f / _ContentView.getMeasuredWidth()
                                ,  1f / _ContentView.getMeasuredHeight());
                _Transform.postTranslate(-0.5f, -0.5f);
                _Transform.postScale(getWidth(), getHeight());
                break;

            case MODE_VIEWPORT:
                _Transform.postScale( (float)getWidth() / _ViewportWidth , (float)getHeight() / _ViewportHeight );
                break;

            default:
                break;
        }

        _TransformMode = MODE_DEVICE;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Converts first, because both the content placement and the corner mapping expect device
        // units.
        validateTransform();
        onLayoutContent();

        final int hw = _ContentView.getMeasuredWidth() / 2;
        final int hh = _ContentView.getMeasuredHeight() / 2;

        // Fills the four content corners around its centre in the order top-left, top-right,
        // bottom-left, bottom-right, then maps them into overlay-centred pixels.
        POINT_LIST[0] = -hw;
        POINT_LIST[1] = -hh;
        POINT_LIST[2] = hw;
        POINT_LIST[3] = -hh;
        POINT_LIST[4] = -hw;
        POINT_LIST[5] = hh;
        POINT_LIST[6] = hw;
        POINT_LIST[7] = hh;

        _Transform.mapPoints(POINT_LIST);

        final int base_x = getWidth() / 2;
        final int base_y = getHeight() / 2;
        final int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child == _ContentView) {
                continue;
            }
            // The cast needs every child to carry EditOverlay.LayoutParams; generateLayoutParams
            // supplies them for XML children, and other params throw ClassCastException.
            final EditOverlay.LayoutParams lp = (EditOverlay.LayoutParams)child.getLayoutParams();

            final int gravity = lp.gravity;
            // Pick the transformed content corner matching the child's gravity
            int x = 0;
            int y = 0;

            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    y = 0;
                    break;

                case Gravity.BOTTOM:
                    y = 1;
                    break;
            }

            switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT:
                    x = 0;
                    break;

                case Gravity.RIGHT:
                    x = 1;
                    break;
            }

            // Corner index x + 2y gives top-left 0, top-right 1, bottom-left 2 and bottom-right 3,
            // doubled to address the x,y pair. For example, BOTTOM|RIGHT gives (1 + 2)·2 = 6, the
            // mapped (hw, hh) corner. Centre gravities leave x and y at 0 and fall back to
            // top-left.
            final int ix = (x + y * 2) * 2;
            final int center_x = (int) POINT_LIST[ix];
            final int center_y = (int) POINT_LIST[ix + 1];

            final int half_w = child.getMeasuredWidth() / 2;
            final int half_h = child.getMeasuredHeight() / 2;

            // Centres the child on that corner; base_x and base_y shift overlay-centred values
            // back to overlay-local coordinates.
            child.layout(base_x + center_x - half_w
                    , base_y + center_y - half_h
                    , base_x + center_x + half_w
                    , base_y + center_y + half_h);
        }
    }

    @Override
    public EditOverlay.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new EditOverlay.LayoutParams(getContext(), attrs);
    }

    private final Matrix _Transform = new Matrix();
    private int _TransformMode = MODE_DEVICE;

    private final Matrix _InverseTransform = new Matrix();
    private boolean _InverseTransformInvalidated = false;

    /**
     * Marks the cached inverse as stale and requests layout, which runs validateTransform and
     * repositions every child.
     */
    private void invalidateTransform() {
        _InverseTransformInvalidated = true;
        requestLayout();
    }

    /**
     * Reads scale, translation and rotation from MATRIX_UTIL after decomposeTSR. It lays out the
     * content unrotated at its scaled size, centred at the overlay centre plus the translation,
     * then turns it with setRotation, which by default rotates about the view's centre.
     */
    private void onLayoutContent() {
        final MatrixUtil u = MATRIX_UTIL;
        u.decomposeTSR(_Transform);

        final float hw = u.scaleX * _ContentView.getMeasuredWidth() / 2;
        final float hh = u.scaleX * _ContentView.getMeasuredHeight() / 2;

        final float cx = getWidth() / 2 + u.translateX;
        final float cy = getHeight() / 2 + u.translateY;

        _ContentView.setRotation(u.getRotationDeg());

        _ContentView.layout((int) (cx - hw)
                , (int) (cy - hh)
                , (int) (cx + hw)
                , (int) (cy + hh));

    }

    /**
     * Identity in viewport units leaves the content centred and unrotated, scaled by overlay size
     * over viewport size; a 640 viewport in a 1080 overlay scales by 1.6875.
     */
    public void reset() {
        _Transform.reset();
        _TransformMode = MODE_VIEWPORT;
        invalidateTransform();
    }

    /**
     * Reports the finished gesture to the listener, if one is set.
     */
    private void commit() {
        if (_Listener != null) {
            _Listener.onChange(this);
        }

    }

    /**
     * Hit-tests a point in overlay-local coordinates by mapping it to content-centred pixels and
     * comparing it with half the content size. The mapped point is left in POINT_LIST[0] and [1].
     */
    public boolean contentContains(float x, float y) {

        fromEditorToContent(x, y);

        float ix = POINT_LIST[0];
        float iy = POINT_LIST[1];
        return Math.abs(ix) <= _ContentView.getMeasuredWidth() / 2
                && Math.abs(iy) <= _ContentView.getMeasuredHeight() / 2;
    }

    protected final void fromEditorToContent(float x, float y) {
        // The inverse is rebuilt only after invalidateTransform flags it, and it uses the matrix
        // as it stands, so validateTransform must run first, as ContentTouchBinding does. The
        // result lands in POINT_LIST[0..1].
        if (_InverseTransformInvalidated) {
            _Transform.invert(_InverseTransform);
            _InverseTransformInvalidated = false;
        }

        POINT_LIST[2] = x - getWidth() / 2;
        POINT_LIST[3] = y - getHeight() / 2;
        _InverseTransform.mapPoints(POINT_LIST, 0, POINT_LIST, 2, 1);

    }

    /**
     * Maps a content-centred point through the matrix and shifts it to overlay-local coordinates,
     * leaving the result in POINT_LIST[0..1].
     */
    protected final void fromContentToEditor(float x, float y) {
        POINT_LIST[2] = x;
        POINT_LIST[3] = y;

        _Transform.mapPoints(POINT_LIST, 0, POINT_LIST, 2, 1);
        POINT_LIST[0] += getWidth() / 2;
        POINT_LIST[1] += getHeight() / 2;
    }

    /**
     * Both scratch objects are static and shared by every EditOverlay instance, so a result must
     * be read before the next layout or mapping call on any instance.
     */
    private static final MatrixUtil MATRIX_UTIL = new MatrixUtil();

    // Scratch buffer: four corner points (x, y), also used for single point mapping
    private static final float POINT_LIST[] = new float[8];

    /**
     * dx and dy are overlay pixels, which matches device units. Post-translating moves the content
     * without changing its rotation or scale.
     */
    public void moveContent(float dx, float dy) {
        _Transform.postTranslate(dx, dy);
        invalidateTransform();
    }

    public class ContentTouchBinding implements View.OnTouchListener {
        float _LastX;
        float _LastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Converts to device units before hit testing and moving, since both assume them.
            EditOverlay.this.validateTransform();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _LastX = event.getX();
                    _LastY = event.getY();
                    if (!contentContains(_LastX, _LastY)) {
                        // A press outside the content returns false, so this listener does not
                        // consume it.
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    commit();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    final float x = event.getX();
                    final float y = event.getY();
                    // Moves by the change since the previous event, then keeps this position as
                    // the new reference.
                    moveContent(x - _LastX, y - _LastY);
                    _LastX = x;
                    _LastY = y;
                }
                break;
            }

            return true;
        }
    }

    public class RotationScaleBinding implements View.OnTouchListener {
        /**
         * Installs itself as the handle's touch listener, replacing any earlier one.
         */
        public RotationScaleBinding(View view) {
            _View = view;
            _View.setOnTouchListener(this);
        }

        private final View _View;
        private float _LastX;
        private float _LastY;

        /**
         * Uses the content centre as pivot: scale is the ratio of the new distance from it to the
         * old one, and rotation is the change in angle. For example, a move from (100, 0) to (0,
         * 200) relative to the centre gives scale 2 and 90 degrees. Pre-multiplying applies both
         * in content space, so the content turns and grows about its centre while its translation
         * stays put.
         */
        private void update(float x, float y) {
            final float x0 = _ContentView.getLeft() + _ContentView.getWidth() / 2;
            final float y0 = _ContentView.getTop() + _ContentView.getHeight() / 2;

            float dx = x - x0;
            float dy = y - y0;
            float dx0 = _LastX - x0;
            float dy0 = _LastY - y0;

            final float scale = PointF.length(dx, dy) / PointF.length(dx0, dy0);
            final float rot = (float) (Math.atan2(y - y0, x - x0) - Math.atan2(_LastY - y0, _LastX - x0));

            // A last point on the centre gives zero distance and an infinite or NaN ratio; the
            // step is then skipped and the last point kept.
            if (Float.isInfinite(scale) || Float.isNaN(scale)
                    || Float.isInfinite(rot) || Float.isNaN(rot)) {
                return;
            }

            _LastX = x;
            _LastY = y;

            _Transform.preRotate((float) Math.toDegrees(rot));
            _Transform.preScale(scale, scale);

            invalidateTransform();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Adding the handle's position turns handle-relative event coordinates into
                    // overlay-local ones when the handle is a direct child of the overlay,
                    // matching the content centre used in update.
                    _LastX = v.getLeft() + event.getX();
                    _LastY = v.getTop() + event.getY();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    commit();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    final float x = v.getLeft() + event.getX();
                    final float y = v.getTop() + event.getY();
                    update(x, y);
                }
                break;
            }

            return true;
        }

    };
}

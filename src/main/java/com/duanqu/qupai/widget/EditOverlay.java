/*
 * Shows a sticker image, the child with id android.R.id.content, transformed by a matrix, and
 * places the other children as handles on the corners of the transformed image. In device mode the
 * matrix maps pixel offsets from the image centre to pixel offsets from the overlay centre.
 * setTransform and reset may store it in another mode and leave conversion to validateTransform,
 * which needs measured sizes and runs at layout. RotationScaleBinding rotates and scales the image
 * about its centre from a handle drag, ContentTouchBinding drags the image, and both notify the
 * listener when a gesture ends.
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

/**
 * Describe:缩放旋转贴纸
 */
public class EditOverlay extends ViewGroup {


    // Transform Mode //

    public static final int MODE_NORMALIZED = 1;
    /**
     * Pixel offsets from the image centre map to pixel offsets from the overlay centre; the stored
     * matrix stays in this mode once validated.
     */
    public static final int MODE_DEVICE = 2;
    /**
     * Like device mode, but the target is a viewport of _ViewportWidth by _ViewportHeight pixels,
     * rescaled to the overlay size on validation.
     */
    public static final int MODE_VIEWPORT = 3;

    private static final String TAG = "EditOverlay";

    /**
     * Used only by viewport-mode conversions; setViewport takes effect at the next validation and
     * requests no layout.
     */
    private int _ViewportWidth = 640;
    private int _ViewportHeight = 640;

    public void setViewport(int w, int h) {
        _ViewportWidth = w;
        _ViewportHeight = h;
    }

    private OnChangeListener _Listener;

    public void setOnChangeListener(OnChangeListener listener) {
        _Listener = listener;
    }

    private ImageView _ContentView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain this image, since layout, hit tests and the transform
        // conversions all read its measured size.
        _ContentView = (ImageView) findViewById(android.R.id.content);
    }

    public ImageView getContentView() {
        return _ContentView;
    }

    private final Matrix _Transform = new Matrix();
    private int _TransformMode = MODE_DEVICE;

    /**
     * Writes the matrix in normalized form by undoing the conversion in validateTransform. It
     * scales to image pixels about the centre, applies the matrix, divides by the overlay size (or
     * viewport size in viewport mode) and shifts back to 0..1. A pending normalized matrix is
     * returned unchanged, and device mode needs a finished layout for getWidth.
     */
    public void getTransform(Matrix m) {
        m.set(_Transform);
        switch (_TransformMode) {
            case MODE_DEVICE:
                m.preScale(_ContentView.getMeasuredWidth(), _ContentView.getMeasuredHeight());
                m.preTranslate(-0.5f, -0.5f);
                m.postScale(1f / getWidth(), 1f / getHeight());
                m.postTranslate(0.5f, 0.5f);
                break;
            case MODE_VIEWPORT:
                m.preScale(_ContentView.getMeasuredWidth(), _ContentView.getMeasuredHeight());
                m.preTranslate(-0.5f, -0.5f);
                m.postScale(1f / _ViewportWidth, 1f / _ViewportHeight);
                m.postTranslate(0.5f, 0.5f);
                break;
        }
    }

    /**
     * Treats m as normalized: it maps the image's 0..1 square to the overlay's 0..1 square.
     */
    public void setTransform(final Matrix m) {
        setTransform(m, MODE_NORMALIZED);
    }

    public void setTransform(final Matrix m, final int mode) {
        _Transform.set(m);
        _TransformMode = mode;
        invalidateTransform();
    }

    /**
     * Converts the stored matrix to device mode in place. Example: a normalized identity, with a
     * 100 by 100 image in a 400 by 400 overlay, sends the corner offset 50,50 to 0.5,0.5, then
     * 1,1, then back to 0.5,0.5, then to 200,200. A second call does nothing, because the mode is
     * then device.
     */
    private void validateTransform() {
        switch (_TransformMode) {
            case MODE_DEVICE:
                return;
            case MODE_NORMALIZED:
                _Transform.preTranslate(0.5f, 0.5f);
                _Transform.preScale(1f / _ContentView.getMeasuredWidth(), 1f / _ContentView.getMeasuredHeight());
                _Transform.postTranslate(-0.5f, -0.5f);
                _Transform.postScale(getWidth(), getHeight());
                break;
            case MODE_VIEWPORT:
                _Transform.postScale(
                        (float) getWidth() /  _ViewportWidth,
                        (float) getHeight() / _ViewportHeight);
                break;
        }

        _TransformMode = MODE_DEVICE;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Must come first, because onLayoutContent and the corner mapping read _Transform as a
        // device-mode matrix.
        validateTransform();

        onLayoutContent();

        // Image corners relative to its centre, in the order top-left, top-right, bottom-left and
        // bottom-right, are mapped in place to overlay offsets.
        final int hw = _ContentView.getMeasuredWidth()/2;
        final int hh = _ContentView.getMeasuredHeight()/2;
        POINT_LIST[0] = -hw; POINT_LIST[1] = -hh;
        POINT_LIST[2] =  hw; POINT_LIST[3] = -hh;
        POINT_LIST[4] = -hw; POINT_LIST[5] =  hh;
        POINT_LIST[6] =  hw; POINT_LIST[7] =  hh;

        _Transform.mapPoints(POINT_LIST);

        final int base_x = getWidth()/2;
        final int base_y = getHeight()/2;

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);

            if (child == _ContentView) {
                continue;
            }

            // Every handle child must carry EditOverlay.LayoutParams for this cast.
            int gravity = ((LayoutParams)child.getLayoutParams()).gravity;

            int x = 0;
            int y = 0;

            // Gravity picks a corner: BOTTOM sets the row and RIGHT the column, while any other
            // value, centre included, falls to top or left.
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM: y = 1; break;
                case Gravity.TOP:    y = 0; break;
                default:
                    break;
            }

            switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT: x = 0; break;
                case Gravity.RIGHT: x = 1; break;
                default:
                    break;
            }

            // Column plus twice the row, times two: BOTTOM|RIGHT gives (1 + 2) * 2 = 6, the
            // bottom-right corner.
            int ix = (x + 2 * y) * 2;

            int px = (int)POINT_LIST[ix + 0];
            int py = (int)POINT_LIST[ix + 1];
            int ihw = child.getMeasuredWidth()/2;
            int ihh = child.getMeasuredHeight()/2;

            // The handle keeps its measured size, centred on the corner, and is not rotated.
            child.layout(base_x + px - ihw,
                         base_y + py - ihh,
                         base_x + px + ihw,
                         base_y + py + ihh);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    //////////////

    public EditOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditOverlay(Context context) {
        this(context, null);
    }

    /////////

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int gravity;
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.EditOverlay_Layout);
            gravity = ta.getInteger(
                    R.styleable.EditOverlay_Layout_android_layout_gravity,
                    Gravity.TOP | Gravity.LEFT);
            ta.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public interface OnChangeListener {
        void onChange(final EditOverlay editor);
    }

    // Coordinates //

    private final Matrix _InverseTransform = new Matrix();
    /**
     * Set on every matrix change, so fromEditorToContent inverts only when needed.
     */
    private boolean _InverseTransformInvalidated = false;

    private void commit() {
        if (_Listener != null) _Listener.onChange(EditOverlay.this);
    }

    private void invalidateTransform() {
        _InverseTransformInvalidated = true;
        // onLayout validates the new matrix and places the image and handles again.
        requestLayout();
    }

    private void onLayoutContent() {
        MATRIX_UTIL.decomposeTSR(_Transform);

        // scaleX sizes both width and height. The image is laid out unrotated around its centre
        // and turned through setRotation instead.
        float hw = (MATRIX_UTIL.scaleX * _ContentView.getMeasuredWidth())/2.f;
        float hh = (MATRIX_UTIL.scaleX * _ContentView.getMeasuredHeight()) /2.f;

        float cx = getWidth()/2 + MATRIX_UTIL.translateX;
        float cy = getHeight()/2 + MATRIX_UTIL.translateY;

        _ContentView.setRotation(MATRIX_UTIL.getRotationDeg());
        _ContentView.layout(
                (int)(cx - hw), (int)(cy - hh),
                (int)(cx + hw), (int)(cy + hh));
    }

    /**
     * Identity in viewport mode shows the image at its measured size times the overlay-to-viewport
     * ratio, centred.
     */
    public void reset() {
        _Transform.reset();
        _TransformMode = MODE_VIEWPORT;
        invalidateTransform();
    }

    /**
     * The point is mapped back into image offsets and compared with half the measured size, so a
     * rotated or scaled image is tested by its true outline.
     */
    public boolean contentContains(float x, float y) {

        fromEditorToContent(x, y);

        final float ix = POINT_LIST[0];
        final float iy = POINT_LIST[1];

        return Math.abs(ix) <= _ContentView.getMeasuredWidth() / 2 &&
               Math.abs(iy) <= _ContentView.getMeasuredHeight() / 2;
    }

    /**
     * x and y are overlay pixels from the top-left; the result lands in POINT_LIST[0] and [1].
     */
    protected final void fromEditorToContent(final float x, final float y) {

        if (_InverseTransformInvalidated) {
            _Transform.invert(_InverseTransform);
            _InverseTransformInvalidated = false;
        }

        POINT_LIST[2] = x - getWidth()/2;
        POINT_LIST[3] = y - getHeight()/2;

        _InverseTransform.mapPoints(POINT_LIST, 0, POINT_LIST, 2, 1);
    }

    /**
     * Maps an image offset to overlay pixels from the top-left, written to POINT_LIST[0] and [1].
     */
    protected final void fromContentToEditor(final float x, final float y) {

        POINT_LIST[2] = x;
        POINT_LIST[3] = y;

        _Transform.mapPoints(POINT_LIST, 0, POINT_LIST, 2, 1);
        POINT_LIST[0] += getWidth()/2;
        POINT_LIST[1] += getHeight()/2;
    }

    private static final MatrixUtil MATRIX_UTIL = new MatrixUtil();
    /**
     * Static scratch space shared by every EditOverlay, so results must be read before the next
     * conversion or layout.
     */
    private static final float[] POINT_LIST = new float[8];

    public class RotationScaleBinding implements View.OnTouchListener {

        /**
         * The view should be a child of this overlay, because touch points become overlay
         * coordinates through its left and top.
         */
        public RotationScaleBinding(final View view) {
            _View = view;
            _View.setOnTouchListener(this);
        }

        private final View _View;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _LastX = v.getLeft() + event.getX();
                    _LastY = v.getTop() + event.getY();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    EditOverlay.this.commit();
                    break;

                case MotionEvent.ACTION_MOVE:
                    update(v.getLeft() + event.getX(),
                           v.getTop() + event.getY());
                    break;
            }
            return true;
        }

        private float _LastX;
        private float _LastY;

        private void update(final float x, final float y) {

            // Image centre in overlay pixels; rotation does not move it, since the layout box
            // stays centred on it.
            float x0 = _ContentView.getLeft() + _ContentView.getWidth()/2;
            float y0 = _ContentView.getTop() + _ContentView.getHeight()/2;

            float dx = x - x0;
            float dy = y - y0;

            float dx0 = _LastX - x0;
            float dy0 = _LastY - y0;

            // Scale is the ratio of finger distances from the image centre, and rotation is the
            // change of angle; moving from 50 to 100 pixels away doubles the size.
            float scale = PointF.length(dx, dy) /
                          PointF.length(dx0, dy0);
            float rot = (float) (Math.atan2(y - y0, x - x0) -
                                 Math.atan2(_LastY - y0, _LastX - x0));

            // A last point at the centre gives zero length and an infinite or NaN ratio, so the
            // move is dropped and the last point kept.
            if (Float.isInfinite(scale) ||
                Float.isNaN(scale) ||
                Float.isInfinite(rot) ||
                Float.isNaN(rot)
                ) {
                return;
            }

            _LastX = x;
            _LastY = y;

            // Pre-applied, so rotation and scale act in image space about its centre and leave the
            // translation alone.
            _Transform.preRotate((float) Math.toDegrees(rot));
            _Transform.preScale(scale, scale);
            invalidateTransform();
        }
    }

    public class ContentTouchBinding implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Converts any pending matrix first, so the hit test and moveContent work on a
            // device-mode matrix.
            EditOverlay.this.validateTransform();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _LastX = event.getX();
                    _LastY = event.getY();

                    if (!contentContains(_LastX, _LastY)) {
                        // Returning false on a down outside the image lets the view's own touch
                        // handling take it.
                        return false;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    EditOverlay.this.commit();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    moveContent(x - _LastX, y - _LastY);

                    _LastX = x;
                    _LastY = y;
                    break;
            }

            return true;
        }

        float _LastX;
        float _LastY;
    }

    /**
     * dx and dy are overlay pixels applied after the whole transform, so the matrix must already
     * be in device mode.
     */
    public void moveContent(final float dx, final float dy) {
        _Transform.postTranslate(dx, dy);
        invalidateTransform();
    }

}

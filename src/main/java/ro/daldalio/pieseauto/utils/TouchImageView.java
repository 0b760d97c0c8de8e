/*
 * Shows an image that can be panned, pinch-zoomed, zoomed in by double tap and zoomed out by long
 * press, all by editing one Matrix set as the image matrix. onMeasure fits and centres the
 * drawable and records its fitted size in origWidth and origHeight. The touch listener passes each
 * event to the scale and gesture detectors, then handles dragging itself. saveScale tracks zoom
 * relative to the fitted size within minScale and maxScale, and each zoom or drag ends in
 * fixTrans, which pulls the translation back into range.
 */
package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * This class is used in the Main Activity for the Image Viewer
 * allows pinch and zoom
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Holds both the fit-to-view transform and every later zoom and pan; changes show only after
     * setImageMatrix.
     */
    Matrix matrix;

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int CLICK = 3;
    /**
     * Set to DRAG on finger down and to ZOOM when a pinch begins, so moves during a pinch do not
     * pan.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF last = new PointF();
    PointF start = new PointF();
    float minScale = 1f;
    float maxScale = 3f;
    /**
     * Zoom factor relative to the fitted image, not the bitmap; at 1 the image is fitted, and only
     * then does onMeasure refit it.
     */
    float saveScale = 1f;
    float[] matrixValues;
    int viewWidth, viewHeight;
    /**
     * Size stored at the last refit in onMeasure.
     */
    int oldMeasuredWidth, oldMeasuredHeight;

    ScaleGestureDetector mScaleDetector;
    GestureDetector mGestureDetector;

    Context context;

    public TouchImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new DoubleTabListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // The MATRIX scale type makes the view draw through the matrix instead of its own fitting.
        setScaleType(ImageView.ScaleType.MATRIX);

        // This is the main listener called when the finger touches the image
        //Perform the desired action when the user touches the screen.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent rawEvent) {
                // Both detectors see every event before the switch, so a pinch sets mode to ZOOM
                // before ACTION_MOVE is checked.
                mScaleDetector.onTouchEvent(rawEvent);
                mGestureDetector.onTouchEvent(rawEvent);
                PointF pointF = new PointF(rawEvent.getX(), rawEvent.getY());

                switch (rawEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        last.set(pointF);
                        start.set(last);
                        mode = DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            float deltaX = pointF.x - last.x;
                            float deltaY = pointF.y - last.y;
                            // Each axis moves only if the zoomed image is wider or taller than the
                            // view; fixTrans then clamps the result.
                            float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
                            float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
                            matrix.postTranslate(fixTransX, fixTransY);
                            fixTrans();
                            last.set(pointF.x, pointF.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        // Movement of under 3 pixels on both axes between down and up counts as a
                        // tap.
                        int xDiff = (int) Math.abs(pointF.x - start.x);
                        int yDiff = (int) Math.abs(pointF.y - start.y);
                        if (xDiff < 3 && yDiff < 3)
                            performClick();
                        break;

                    // Lifting one finger of a pinch stops panning until the next ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                return true; // indication that we handled this event.
            }

        });
    }

    /**
     * Reads the current translation from the matrix and shifts it by the correction getFixTrans
     * returns for each axis, with the fitted size times saveScale as the content size.
     */
    void fixTrans() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Size of the image as fitted by onMeasure, in view pixels; 0 until a drawable has been
     * fitted.
     */
    protected float origWidth, origHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // rotation changes counts as a size change and on rotations we need to keep the scale and proportions to the new size
        if ((oldMeasuredHeight != viewWidth || oldMeasuredHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            oldMeasuredHeight = viewHeight;
            oldMeasuredWidth = viewWidth;

            // Only an unzoomed image is refitted; a zoomed one keeps its matrix and is only
            // clamped by fixTrans.
            if (saveScale == 1) {
                // Fit to screen.
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                    return;
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                // The smaller ratio makes the whole image fit: a 2000x1000 bitmap in a 1080x1920
                // view gives min(0.54, 1.92) = 0.54, so the image is 1080x540.
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);

                // Center the image
                float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
                float marginY = redundantYSpace / 2;
                // In that example 1920 - 540 leaves 1380, so the image moves down 690, and
                // origWidth and origHeight become 1080 and 540.
                float marginX = redundantXSpace / 2;

                matrix.postTranslate(marginX, marginY);
                origWidth = viewWidth - 2 * marginX;
                origHeight = viewHeight - 2 * marginY;
                setImageMatrix(matrix);
            }
            fixTrans();
        }
    }

    /**
     * Returns the shift that brings trans back into the allowed range, or 0 if it is already
     * inside. Content smaller than the view may sit anywhere within it, and larger content must
     * cover it. View 1080 with content 2160 allows -1080 to 0, so trans 50 returns -50.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;

        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * Cancels the drag along an axis where the content fits in the view.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector reports the change since its previous event, so saveScale builds up the
            // product.
            float newScale = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= newScale;

            // When the product leaves the range, the step is cut to what reaches the limit:
            // saveScale 2.5 times 1.5 gives 3.75, clamped to 3 with a step of 3 / 2.5 = 1.2.
            if (saveScale > maxScale) {
                saveScale = maxScale;
                newScale = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                newScale = minScale / origScale;
            }

            // While either zoomed side still fits in the view, scaling pivots on the view centre;
            // otherwise it pivots on the fingers.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(newScale, newScale, (float) (viewWidth / 2.0), (float) (viewHeight / 2.0));
            else
                matrix.postScale(newScale, newScale, detector.getFocusX(), detector.getFocusY());
            fixTrans();
            return true;
        }
    }

    /**
     * Uses the same clamp and pivot rules as the pinch, with fixed steps. A long press halves the
     * zoom, stopping at minScale, and a double tap multiplies it by 1.5, stopping at maxScale.
     */
    private class DoubleTabListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            float prevScale = saveScale;
            float newScale = 0.5f;
            saveScale *= newScale;

            if (saveScale > maxScale) {
                saveScale = maxScale;
                newScale = maxScale / prevScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                newScale = minScale / prevScale;
            }

            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(newScale, newScale, (float) (viewWidth / 2.0), (float) (viewHeight / 2.0));
            else
                matrix.postScale(newScale, newScale, e.getX(), e.getY());
            fixTrans();
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float prevScale = saveScale;
            float newScale = 1.5f;
            saveScale *= newScale;

            if (saveScale > maxScale) {
                saveScale = maxScale;
                newScale = maxScale / prevScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                newScale = minScale / prevScale;
            }

            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(newScale, newScale, (float) (viewWidth / 2.0), (float) (viewHeight / 2.0));
            else
                matrix.postScale(newScale, newScale, e.getX(), e.getY());
            fixTrans();
            return super.onDoubleTap(e);
        }
    }
}

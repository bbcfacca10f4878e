/*
 * Draws the bitmap through a product of two matrices. mBaseMatrix is rebuilt by fitBaseMatrix on
 * each layout or new bitmap; it rotates the bitmap and fits it centred in the view. mSuppMatrix
 * holds the user's zoom and pan on top of that. Touches go to the scale detector and, unless a
 * pinch is running, to the gesture detector for taps, double taps and drags. After every zoom or
 * pan center() shifts mSuppMatrix to keep the image centred or gap-free, and applyMatrix()
 * installs base times supp. Scale 1 in mSuppMatrix means the fitted size.
 */
package com.ss.android.common.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its bitmap to the view and lets the user zoom (pinch or double tap, up to
 * three times the fitted size) and pan the zoomed image. A single tap goes to the listener set by
 * setMyOnClickListener.
 */
public class ImageViewTouch extends ImageView {

    /**
     * Upper bound for mSuppMatrix's scale relative to the fitted size; zoomTo clamps into the
     * range 1 to 3.
     */
    static final float MAX_ZOOM = 3f;

    final Matrix mBaseMatrix = new Matrix();
    final Matrix mSuppMatrix = new Matrix();
    final Matrix mDisplayMatrix = new Matrix();
    /**
     * Scratch array that getScale fills from mSuppMatrix.
     */
    final float[] mValues = new float[9];

    Bitmap mBitmap;
    /**
     * Degrees. fitBaseMatrix swaps the fitted sides only for odd multiples of 90, but it rotates
     * by the exact value.
     */
    int mRotation;
    OnClickListener mClickListener;
    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with whatever setImageMatrix gives it.
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: when zoomed in it goes back to fitted, and at fitted size it
                // zooms to 3x about the tap point.
                zoomTo(getScale() > 1f ? 1f : MAX_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fitted size drags are ignored. The translation is negated because dx and dy
                // are the scroll distance, so the image follows the finger.
                if (getScale() > 1f) {
                    mSuppMatrix.postTranslate(-dx, -dy);
                    center();
                    applyMatrix();
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current zoom by this event's factor; zoomTo clamps the result, so
                // a pinch stops at 1x or 3x.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMyOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Shows the bitmap turned by rotation degrees; reset drops the user's zoom and pan.
     */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        mBitmap = bitmap;
        mRotation = rotation;
        super.setImageBitmap(bitmap);
        if (reset) {
            // Without reset the previous zoom and pan carry over to the new bitmap.
            mSuppMatrix.reset();
        }
        fitBaseMatrix();
        applyMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitBaseMatrix();
        center();
        applyMatrix();
    }

    void fitBaseMatrix() {
        mBaseMatrix.reset();
        // Before layout, or without a bitmap, the base matrix stays identity instead of dividing
        // by a zero size.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // For example, 90 gives 1, which is odd, so the sides swap; 180 gives 2, so they don't.
        boolean turned = (mRotation / 90) % 2 != 0;
        float bw = turned ? mBitmap.getHeight() : mBitmap.getWidth();
        float bh = turned ? mBitmap.getWidth() : mBitmap.getHeight();
        // For example, a 1000x500 bitmap in a 500x500 view gets min(0.5, 1) = 0.5 and shows as
        // 500x250. Turned by 90 it gets min(1, 0.5) = 0.5 and shows as 250x500.
        float scale = Math.min(getWidth() / bw, getHeight() / bh);
        // Moves the bitmap's centre to the origin, rotates about it, scales, then moves it to the
        // view's centre. This order keeps the rotated image centred.
        mBaseMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        mBaseMatrix.postRotate(mRotation);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
    }

    float getScale() {
        mSuppMatrix.getValues(mValues);
        // mSuppMatrix only ever gets uniform scales and translations, so the x scale is the zoom
        // factor.
        return mValues[Matrix.MSCALE_X];
    }

    void zoomTo(float scale, float centerX, float centerY) {
        // For example, at zoom 2 a request for 4 is clamped to 3, giving delta 1.5. Scaling about
        // the focus point keeps that point still on screen.
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, centerX, centerY);
        center();
        applyMatrix();
    }

    /**
     * Keeps the image centred along a side where it is smaller than the view, and without a gap
     * at the edges along a side where it is larger.
     */
    void center() {
        if (mBitmap == null) {
            return;
        }
        // The bitmap's bounds are mapped through base and supp to find where the image sits on
        // screen.
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        mDisplayMatrix.mapRect(rect);
        mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()),
                shift(rect.top, rect.bottom, getHeight()));
    }

    /**
     * Returns the translation for one axis. Examples with size 500: an image spanning 100 to 350
     * is smaller, so the result is (500-250)/2-100 = 25, giving 125 to 375. A larger image
     * spanning 50 to 1050 gets -50. One spanning -600 to 400 gets 100.
     */
    static float shift(float start, float end, int size) {
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    void applyMatrix() {
        // postConcat applies supp after base, so zoom and pan act in view coordinates.
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can spot a pinch starting; the gesture
        // detector is skipped during a pinch so the pinch isn't also read as a drag.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Claiming every event, ACTION_DOWN included, keeps the rest of the gesture coming to this
        // view.
        return true;
    }
}
